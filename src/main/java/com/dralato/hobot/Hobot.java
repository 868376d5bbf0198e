/*
 * Turns packets from a cleaning robot into map bitmaps for a CMapView, along two paths. The
 * static-map path starts with queryStaticMap. addStaticMapConfigData reads the reply header and
 * asks for data, and addStaticMapData collects numbered packets and checks a sum. Then
 * decodeStaticData, expendStaticMapData, initMap and StaticMap draw the map, and gotoNextAction
 * tells the listener. On the dynamic path addData queues records in mapData; a worker thread from
 * createThread pops them and DrawScanArea draws walls, swept area, docker and robot into a zoomed
 * copy in bitmapForView. hobotTaskState gates which packets are accepted, lock guards mapData, and
 * mapView is the monitor for bitmapForView copies.
 */
package com.dralato.hobot;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Hobot {

	/**
	 * Work-state codes held in both nCurrentWorkState and hobotTaskState; NOT_START,
	 * QUERY_STATIC_MAP and GET_STATIC_MAP_DATA make isHobotInitFinished report false.
	 */
	public static final int WORK_STATE_NOT_START = -1;
	public static final int WORK_STATE_ALIGNING = 0;
	public static final int WORK_STATE_SCANNING = 1;
	public static final int WORK_STATE_COASTING = 2;
	public static final int WORK_STATE_SPOTING = 3;
	public static final int WORK_STATE_HOMING = 4;
	public static final int WORK_STATE_DOCKED = 5;
	public static final int WORK_STATE_PAUSE = 6;
	public static final int WORK_STATE_STOP = 7;
	public static final int WORK_STATE_REMOTING = 8;
	public static final int WORK_STATE_QUERY_STATIC_MAP = 9;
	public static final int WORK_STATE_GET_STATIC_MAP_DATA = 10;

	public static final String LOGCAT = "8888";
	/**
	 * Marker value in nDockerX and nDockerY meaning no docker is known; while it is set, StaticMap
	 * and DrawScanArea skip the docker circles.
	 */
	public final int NONE_DOCKER_POSITION = 32767;

	/**
	 * Factor by which expendStaticMapData spreads the grid, so each decoded cell lands on an even
	 * index with a gap slot between neighbours.
	 */
	private final int n50Size = 2;

	/**
	 * Robot sizes multiplied by PixelsPerMm in initMap: DIM1 gives the outer skirt circle and
	 * nLaserSize, DIM3 and DIM4 give the two core circles.
	 */
	private static int ROBOT_DIM1 = 1080;
	private static int ROBOT_DIM2 = 240;
	private static int ROBOT_DIM3 = 400;
	private static int ROBOT_DIM4 = 360;
	/**
	 * Passed as the SN argument of sendCommandWithSN for the data request and the query.
	 */
	private static int ASK_STATIC_MAP = 18;
	private static int QUERY_STATIC_MAP = 16;

	private final int TASK_AUTOCLEAN = 0;
	private final int TASK_SCAN = 1;
	private final int TASK_COAST = 2;
	private final int TASK_SPOT = 3;
	private final int TASK_HOME = 4;

	private final int TASK_FORWARD = 5;
	private final int TASK_BACKWARD = 6;
	private final int TASK_LEFT = 7;
	private final int TASK_RIGHT = 8;

	private final int TASK_PAUSE = 9;
	private final int TASK_STOP = 10;

	private final int TASK_QUERY_STATIC_MAP = 11;
	private final int TASK_GET_STATIC_MAP_DATA = 12;
	/**
	 * Map header: [0] columns, [1] rows, [2] grid length, [3] column offset, [4] row offset;
	 * initMap does nothing while [1] is 0.
	 */
	int[] mapinitial = new int[6];
	float PixelsPerMm = 0;
	float MmRobotDim1 = 0;
	float MmRobotDim2 = 0;
	float MmRobotDim3 = 0;
	float MmRobotDim4 = 0;
	/**
	 * Pixel centre of the map window; device coordinates are divided by MapScaleX/Y and added to
	 * it, with Y negated so positive device Y is drawn upward.
	 */
	private Point mOriginPoint = new Point(0, 0);
	/**
	 * True while the worker thread runs; createThread sets it and stopThread clears it.
	 */
	public boolean bStart = false;
	/**
	 * Read by the worker loop on every pass; setting it true makes the thread leave within one
	 * sleep of nDelayMs.
	 */
	public volatile boolean m_done = false;

	protected static final String KEY_USER_COMMAND = "user_command";

	protected HobotListener mListener;
	Handler mHandler;
	CMapView mapView;
	Thread mUpdateMapThread = null;
	/**
	 * Queue of 32-hex-character scan records; addData appends and the worker removes from the
	 * head, both inside synchronized (lock).
	 */
	ArrayList<String> mapData;

	/**
	 * hobotTaskState also takes the map-fetch states and decides whether addStaticMapConfigData
	 * and addStaticMapData accept a packet; nCurrentWorkState only follows robot work states.
	 */
	int hobotTaskState;
	int nCurrentWorkState;

	private LEGEE legeeDevice;

	/**
	 * Number of zoom levels; initMap fills widthArray with size thresholds, scaleRatio with
	 * factors and scaleRect with centred target rectangles, one per level.
	 */
	private static int SCALE_STEP = 12;
	int[] widthArray = new int[SCALE_STEP];
	Rect[] scaleRect = new Rect[SCALE_STEP];
	float[] scaleRatio = new float[SCALE_STEP];
	/**
	 * Largest map span seen so far, in pixels; it only grows until initMap resets it. Max and min
	 * points form the bounding box of everything drawn.
	 */
	Point mRobatDistancePoint = new Point();
	Point mRobatMaxPoint = new Point();
	Point mRobatMinPoint = new Point();
	/**
	 * Multiplier applied to the header's row and column counts in initMap before scales are
	 * derived.
	 */
	final int Config_Scale = 2;
	boolean bHasStaticMap = false;

	int previousLocationX = 0;
	int previousLocationY = 0;
	int[] mapSize = new int[2];
	int new_map_row = 0;
	int new_map_col = 0;
	int MapSizeRow = 0;
	int MapSizeCol = 0;
	int GridLength = 0;
	int MapWinSizeX = 0;
	int MapWinSizeY = 0;
	int MapWinPorchX = 0;
	int MapWinPorchY = 0;
	/**
	 * Device units per pixel, set in initMap as the map's full extent divided by the window size.
	 */
	float MapScaleX = 0;
	float MapScaleY = 0;
	int nDockerX;
	int nDockerY;

	/**
	 * mapView.bitmap points at this after initMap; getSaveBitmap hands out its Bitmap.
	 */
	public CBitmap bitmapForView = null;
	int    MapRealSizeX = 0;
	int    MapRealSizeY = 0;

	boolean isMapConfigured = false;
	boolean isMapZoomConfigured = false;
	boolean isLaserScanned = false;
	/**
	 * Index 0 holds the current laser end point in pixels and index 1 the previous one; the pair
	 * forms the strip swept between two records.
	 */
	int[] drawRightScanLaserX = {0, 0};
	int[] drawRightScanLaserY = {0, 0};
	int[] drawLeftScanLaserX = {0, 0};
	int[] drawLeftScanLaserY = {0, 0};
	int[] drawCenterScanLaserX = {0, 0};
	int[] drawCenterScanLaserY = {0, 0};

	int[] drawCenterScanRobotX = {0, 0};
	int[] drawCenterScanRobotY = {0, 0};
	int ROBOT_WIDTH = 330;
	int MOP_WIDTH = 300;
	int WALL_WIDTH = 120;
	int TRACE_WIDTH = 40;
	int STATIC_WALL_WIDTH = 120;
	/**
	 * Margin added to the mapped span when choosing a zoom level, so the robot's surroundings stay
	 * in view.
	 */
	int nLaserSize;

	int nAlignGridXP1 = 0;
	int nAlignGridXP2 = 0;
	int nAlignGridYP1 = 0;
	int nAlignGridYP2 = 0;

	/**
	 * ARGB colours; the top byte is alpha, so robotOuterSkirtColor (0x4D) is drawn translucent.
	 */
	private static int dockerOuterColor = 0xFFFFFFFF;
	private static int dockerInnerCoreColor = 0xFFFF7F27;
	private static int robotOuterCoreColor = 0xE6FFFFFF;
	private static int robotInnerCoreColor = 0xFF00CFFF;
	private static int robotOuterSkirtColor = 0x4D00CFFF;
	private static int robotInnerSkirtColor = 0x9900CFFF;
	private static int scannedColor = 0xFFEAEEF5;
	private static int traccColor = 0xFFA0E6FF;
	private static int wallColor = 0xFFCFD8E9;
	private static int contourColor = 0xFF29529E;

	/**
	 * Reception state for the static map: expected packet number, serial number, the compressed
	 * and decoded buffers, byte counts, grid size and offsets.
	 */
	int nCurrentStaticMapPacketNum = 0;
	int nStaticMapSN = -1;
	/**
	 * Grid built by expendStaticMapData with (rows*2+1) x (cols*2+1) cells; StaticMap works on it
	 * in place and it is dropped afterwards.
	 */
	int[][] map;
	byte[] staticMapArrayCompress;
	byte[] staticMapArray;
	int nTotalCompressStaticMapData;
	int nReceiveStaticMapData;
	int nReceiveStaticMapRow;
	int nReceiveStaticMapCol;
	int nReceiveStaticMapPitch;
	int nTotalStaticMapData;
	int nDrawStaticMapRow;
	int nDrawStaticMapCol;
	int nStaticMapRowOffset;
	int nStaticMapColOffset;
	CBitmap bitmapFlanger;
	CBitmap bitmapWall;
	CScanBitmap bitmapScanned;
	CLastScan8Bitmap bitmapLastScanned;
	CLastScan8Bitmap bitmapAll;

	int nCurrentRemoteTask;
	int nCRCRetryCount = 0;

	/**
	 * Expected low 8 bits of the sum of all compressed bytes, taken from the header or from the
	 * history record.
	 */
	int nStaticMapDataCRC = 0;
	boolean bAskStaticMapData;
	/**
	 * Monitor for every add and remove on mapData.
	 */
	public Object lock = new Object();
	/**
	 * Request command kept so a checksum retry can resend the same request.
	 */
	String sStaticMapCommandStr = null;
	boolean bFromHistory = false;
	Bitmap bitmapRobotIcon;
	int nUpdateFrameCount;
	/**
	 * The worker composes and publishes only every nUpdateFramePerCount-th record;
	 * nUpdateFrameCount counts records since the last publish.
	 */
	int nUpdateFramePerCount;
	boolean bCheckSpeed;
	int nDelayMs;

	int iLaserScanCount;
	CBitmap bitmapRobotOrientation;

	/**
	 * Stores the UI handler and view; setDevice then clears map configuration and sets the state
	 * to NOT_START.
	 */
	public Hobot(Handler handler, CMapView aMapView, LEGEE device) {
		this.mHandler = handler;
		this.mapView = aMapView;
		this.setDevice(device);

	}

	public void setListener(HobotListener listener) {
		this.mListener = listener;
	}

	public HobotListener getListener() {
		return this.mListener;
	}

	/**
	 * Replacing the device drops the map header, docker and static-map buffers and returns the
	 * state to NOT_START.
	 */
	public void setDevice(LEGEE device) {
		this.legeeDevice = device;
		resetMapConfig();
		initHobotState();
	}

	/**
	 * Copies workingState into both state fields before choosing. For ALIGNING, SCANNING, COASTING
	 * or DOCKED, a known static map leads to ContinueClean, which keeps the drawn bitmaps;
	 * otherwise StartClean clears and rebuilds them. PAUSE with a static map stops the worker
	 * through ContinueCleanPause; any other state is only recorded.
	 */
	public void doAutoCleanTask(int type, int workingState) {
		Log.d(LOGCAT, " doAutoCleanTask hobotTaskState=" + hobotTaskState);

		this.nCurrentWorkState = workingState;
		this.hobotTaskState = workingState;
		switch (this.nCurrentWorkState) {
		case WORK_STATE_ALIGNING:
		case WORK_STATE_SCANNING:
		case WORK_STATE_COASTING:
		case WORK_STATE_DOCKED:
			if (bHasStaticMap) {
				Log.d(LOGCAT, " doAutoCleanTask=ContinueClean ");
				ContinueClean();
			} else {
				Log.d(LOGCAT, " doAutoCleanTask=StartClean ");
				StartClean();
			}
			break;
		case WORK_STATE_PAUSE:
			if (bHasStaticMap) {
				Log.d(LOGCAT, " 暫停有靜態地圖=");
				ContinueCleanPause();
			} else {
				Log.d(LOGCAT, " 暫停卻沒有靜態地圖=");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Forcing STOP makes isHobotInitFinished true before the listener is told it may start the
	 * next task.
	 */
	private void gotoNextAction() {
		hobotTaskState = WORK_STATE_STOP;
		// 執行下一項動作
		Log.d(LOGCAT, " gotoNextAction hobotTaskState=" + hobotTaskState);
		if (getListener() != null) {
			this.getListener().hobotReadyForNextTask();
		}
	}

	/**
	 * False while nothing has started or a static-map query or download is in progress; true for
	 * every other state.
	 */
	public boolean isHobotInitFinished() {
		if ((hobotTaskState == WORK_STATE_GET_STATIC_MAP_DATA)
				|| (hobotTaskState == WORK_STATE_QUERY_STATIC_MAP)
				|| (hobotTaskState == WORK_STATE_NOT_START)) {
			Log.d(LOGCAT, " isHobotInitFinished=false ");
			return false;
		}
		Log.d(LOGCAT, " isHobotInitFinished=true ");
		return true;
	}

	// 收到机器人返回的实时工作状态命令后的处理
	public void updateRobotWorkState(int workingState) {
		// A repeated state is ignored. Leaving PAUSE for ALIGNING, SCANNING or COASTING restarts
		// the worker; leaving PAUSE for anything else is only logged; entering PAUSE from any
		// state stops the worker. For example PAUSE then HOMING starts no thread but still records
		// HOMING.
		Log.d(LOGCAT, " updateRobotWorkState ");
		if (this.nCurrentWorkState == workingState) {
			return;
		}
		if (this.nCurrentWorkState == WORK_STATE_PAUSE) {
			if (workingState == WORK_STATE_ALIGNING
					|| workingState == WORK_STATE_SCANNING
					|| (workingState == WORK_STATE_COASTING)) {
				resumeClean();
			} else {
				Log.d(LOGCAT, " hobot updateRobotWorkState 奇怪的state="
						+ workingState);
			}
		} else if (workingState == WORK_STATE_PAUSE) {
			this.pauseClean();
		}
		this.nCurrentWorkState = workingState;
		this.hobotTaskState = workingState;

	}

	/**
	 * Only joins the worker; mapData is kept, so queued records are drawn after resumeClean.
	 */
	public void pauseClean() {
		this.stopThread();
	}

	/**
	 * createThread refuses if a worker already exists, so a second resume is harmless.
	 */
	public void resumeClean() {
		this.createThread();
	}

	/**
	 * hideProgress runs before the state check, so a listener must be set even for a packet that
	 * is then ignored. The reply must be at least 14 bytes when byte 2 is non-zero: header, flag,
	 * five header bytes, serial, length and checksum.
	 */
	public void addStaticMapConfigData(byte[] data) {

		Log.d(LOGCAT, " Hobot:addStaticMapConfigData bStart =" + bStart);
		getListener().hideProgress();
		if (hobotTaskState != WORK_STATE_QUERY_STATIC_MAP) {
			Log.d(LOGCAT, " hobotTaskState!=WORK_STATE_QUERY_STATIC_MAP");
			return;
		}
		// Bytes 0 and 1 must equal 0x11 and 0x99; byte 2 equal to zero means the robot has no
		// static map.
		if ((data[0] == 0x11) && ((data[1] & 0xFF) == 0x99)) {
			//先判斷有沒有靜態地圖
			if ((data[2] & 0xFF) == 0x00) {
				bHasStaticMap = false;
				Log.d(LOGCAT, " 沒有靜態地圖 =");
				hobotTaskState = WORK_STATE_STOP;
				gotoNextAction();
				return;
			} else {
				// Bytes 2 to 4 are read unsigned, while bytes 5 and 6 keep their sign so offsets
				// can be negative: a byte 0xFE gives an offset of -2, not 254.
				for (int i = 0; i < 5; i++) {
					if (i < 3) {
						mapinitial[i] = data[i + 2] & 0xFF;
					} else {
						mapinitial[i] = data[i + 2] ;
					}
					Log.d(LOGCAT, " addConfigData mapinitial= "
							+ mapinitial[i] + data[i]);
				}
				bFromHistory = false;
				bHasStaticMap = true;
				nReceiveStaticMapCol = mapinitial[0];
				nReceiveStaticMapRow = mapinitial[1];
				nReceiveStaticMapPitch = mapinitial[2];
				nStaticMapColOffset = mapinitial[3];
				nStaticMapRowOffset = mapinitial[4];

				// Serial number in little-endian order: bytes 01 02 00 00 give 513.
				nStaticMapSN = (data[7] & 0xFF);
				nStaticMapSN += (data[8] & 0xFF) << 8;
				nStaticMapSN += (data[9] & 0xFF) << 16;
				nStaticMapSN += (data[10] & 0xFF) << 24;

				// Compressed length in little-endian order: bytes 0x10 0x02 give 528.
				nTotalCompressStaticMapData = (data[11] & 0xFF);
				nTotalCompressStaticMapData += (data[12] & 0xFF) << 8;
				nStaticMapDataCRC = (data[13] & 0xFF);
				nDrawStaticMapRow = nReceiveStaticMapRow;
				nDrawStaticMapCol = nReceiveStaticMapCol;
				// One byte per grid cell after decoding, for example 50 columns by 40 rows gives
				// 2000 bytes.
				nTotalStaticMapData = nDrawStaticMapCol * nDrawStaticMapRow;
				staticMapArray = new byte[nTotalStaticMapData];
				staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
				bAskStaticMapData = true;

				hobotTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
				nCurrentStaticMapPacketNum = 0;
				nCRCRetryCount = 0;
				// askStaticMapData sends this stored command; a checksum retry resends the same
				// one.
				sStaticMapCommandStr = "12AA68";
				askStaticMapData();
			}
		} else {
			//回應標頭不符
			Log.d(LOGCAT, " data_user_command[0] ==0x11 && (data_user_command[1]& 0xFF) ==0x99");
			// Any other header ends the fetch with STOP and passes control on through
			// gotoNextAction.
			bAskStaticMapData = false;
			hobotTaskState = WORK_STATE_STOP;
			gotoNextAction();
		}
	}

	/**
	 * Resets the expected packet number and write offset so every request, including a retry,
	 * fills the buffer again from packet 0.
	 */
	public void askStaticMapData() {
		nCurrentStaticMapPacketNum = 0;
		nReceiveStaticMapData = 0;
		legeeDevice.sendCommandWithSN("user_command",
				HexStrUtils.hexStringToBytes(sStaticMapCommandStr), ASK_STATIC_MAP);
		getListener().showProgress("連線機器人讀取靜態地圖資料,請稍候...", 20000);
	}

	/**
	 * Packet layout: byte 1 is the packet number, bytes 2 and 3 a little-endian payload length,
	 * payload from byte 4. Packets out of order are dropped without changing any state.
	 */
	public void addStaticMapData(byte[] dataPoint) {
		Log.d(LOGCAT, " Hobot:addStaticMapData bStart =" + bStart);
		if (hobotTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
			Log.d(LOGCAT, " hobotTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
			return;
		} else {
			if (dataPoint == null || dataPoint.length < 4) {
				return;
			}
			int nPacketNum;
			nPacketNum = (dataPoint[1] & 0xFF);
			Log.d(LOGCAT, " Hobot:addStaticMapData nPacketNum =" + nPacketNum
					+ "nCurrentStaticMapPacketNum="
					+ nCurrentStaticMapPacketNum);
			if (nPacketNum != nCurrentStaticMapPacketNum) {
				return;
			}
			int nPacketLength = (dataPoint[2] & 0xFF);
			nPacketLength += (dataPoint[3] & 0xFF) << 8;
			// The copy is limited by the declared length, the bytes present and the room left: 528
			// expected, 500 received, a packet declaring 40 in a 44-byte array copies min(40, 40,
			// 28) = 28 bytes.
			int nCopyLength = Math.min(nPacketLength, Math.min(dataPoint.length - 4,
					staticMapArrayCompress.length - nReceiveStaticMapData));
			if (nCopyLength > 0) {
				System.arraycopy(dataPoint, 4, staticMapArrayCompress,
						nReceiveStaticMapData, nCopyLength);
			}
			// The offset advances by the declared length, so completion is decided by the declared
			// lengths.
			nReceiveStaticMapData += nPacketLength;
			nCurrentStaticMapPacketNum++;

			// The checksum adds the bytes as signed values and keeps the low 8 bits: bytes 0xFF
			// and 0x02 sum to -1 + 2 = 1.
			if ( nReceiveStaticMapData >= nTotalCompressStaticMapData ) {
				int nCRC = 0;
				for (int i = 0; i < nTotalCompressStaticMapData; i++) {
					nCRC += staticMapArrayCompress[i];
				}
				nCRC = nCRC & 0xFF;
				if (nCRC != nStaticMapDataCRC) {
					Log.d(LOGCAT, "77777 nCRC !=nStaticMapDataCRC");
					SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= " + nCRC
									+ "nStaticMapDataCRC="
									+ nStaticMapDataCRC + "nCRCRetryCount="
									+ nCRCRetryCount);
					// Counts 1, 2 and 3 each resend the request; the fourth mismatch gives up.
					nCRCRetryCount++;
					if (nCRCRetryCount < 4) {
						Log.d(LOGCAT, " askStaticMapData =" + nCRCRetryCount);
						askStaticMapData();
						return;
					} else {
						Log.d(LOGCAT, " retry out of times");
					}

					// After giving up, initMap still builds blank bitmaps from the header, the
					// buffers are released and the state becomes STOP.
					bAskStaticMapData = false;
					hobotTaskState = WORK_STATE_STOP;
					initMap();
					Log.d(LOGCAT, " 取得CRC錯誤, 靜態地圖完成 =");
					staticMapArray = null;
					staticMapArrayCompress = null;
					map = null;
					hobotTaskState = WORK_STATE_STOP;
					gotoNextAction();
					return;
				}
				// Order matters: decoding fills staticMapArray, expansion builds map from it,
				// initMap creates bitmaps and scales from mapinitial, and only then can StaticMap
				// draw.
				getListener().hideProgress();
				bAskStaticMapData = false;
				decodeStaticData();
				expendStaticMapData();
				initMap();
				StaticMap();
				Log.d(LOGCAT, " 取得靜態地圖完成 =");
				staticMapArray = null;
				staticMapArrayCompress = null;
				map = null;
				hobotTaskState = WORK_STATE_STOP;
				gotoNextAction();
			}
		}

	}

	/**
	 * Run-length decoding: in each byte the top six bits give a run of 0 to 63 cells and the low
	 * two bits choose a value from valueTable. Byte 0x1E has run 7 and index 2, giving seven cells
	 * of 7. Writing stops at the end of staticMapArray, and cells never reached stay 0.
	 */
	protected void decodeStaticData() {
		int temp;
		int nRunLength;
		int nValueIndex;
		Byte[] valueTable = { 0, 4, 7, 8 };
		int counter = 0;
		for (int i = 0; i < nTotalCompressStaticMapData; i++) {
			temp = staticMapArrayCompress[i] & 0xFF;
			nRunLength = (temp >> 2) & 0x3F; // 0~63
			nValueIndex = temp & 0x03; // 0~3

			for (int j = 0; j < nRunLength && counter < staticMapArray.length; j++) {
				staticMapArray[counter++] = valueTable[nValueIndex];
			}
		}

	}
	/**
	 * Original cells go to even indices; odd slots start at 0 and are filled later by StaticMap's
	 * passes. The extra last row and column give room for i+1 and j+1 lookups. With 3 rows and 4
	 * columns the grid is 7 x 9, and cell (1,2) lands at map[2][4].
	 */
	public void expendStaticMapData() {

		// 为了添加周边会 擴展成2倍大小
		// 偶数位置存放原始栅格
		SDKLog.c("expendStaticMapData>>");
		map = new int[nDrawStaticMapRow * n50Size + 1][nDrawStaticMapCol  * n50Size + 1];
		int mapcount = 0;
		for (int row = 0; row < nDrawStaticMapRow * n50Size; row += n50Size) {
			for (int col = 0; col < (nDrawStaticMapCol )* n50Size; col += n50Size) {
				map[row][col] = staticMapArray[mapcount++];
			}
		}
		SDKLog.c("expendStaticMapData<<");
	}

	/**
	 * Cleans up the expanded grid in five passes, then paints scanned cells (4) and wall cells
	 * (7), composes the layers, draws the docker and copies a zoomed view into bitmapForView.
	 */
	public void StaticMap() {
		SDKLog.c("StaticMap>>");
		// Pixel step per expanded index: a window 1000 wide with 50 columns gives 1000 / 100 / 2 =
		// 5 pixels.
		float fPitchX = (float) MapWinSizeX / (nDrawStaticMapCol * 2.0F) / 2;
		float fPitchY = (float) MapWinSizeY / (nDrawStaticMapRow * 2.0F) / 2;
		int rowOffset = nStaticMapRowOffset * 2;
		int colOffset = nStaticMapColOffset * 2;
		int nTotalCol = nDrawStaticMapCol * 2;
		int nTotalRow = nDrawStaticMapRow * 2;
		SDKLog.c("nTotalCol=" + nTotalCol + "nTotalRow=" + nTotalRow);
		SDKLog.c("pitchX=" + fPitchX + "rowOffset=" + rowOffset + "colOffset="
				+ colOffset);
		// Pass 1: every scanned cell writes 4 into the eight slots around it, closing the gaps
		// between neighbouring scanned cells.
		for (int i = 2; i < nTotalRow; i += 2) {
			for (int j = 2; j < nTotalCol; j += 2) {
				if (map[i][j] == 3 || map[i][j] == 4) {
					for (int m = -1; m < 2; m++) {
						for (int n = -1; n < 2; n++) {
							map[i + m][j + n] = 4;
						}
					}
				}
			}
		}
		// 判断是单个的雜点是墙还是离群点
		for (int i = 2; i < nTotalRow; i += 2) {
			for (int j = 2; j < nTotalCol; j += 2) {
				// Pass 2: a wall cell with no scanned cell among the eight original cells two
				// steps away is treated as a stray point and cleared to 0.
				Boolean bHasScannedNeighbour = false;
				if (map[i][j] >= 7) {
					for (int m = -2; m < 4; m += 2) {
						for (int n = -2; n < 4; n += 2) {
							if (!((m == 0) && (n == 0))) {
								if (map[i + m][j + n] == 4) {
									bHasScannedNeighbour = true;
								}
							}
						}
					}
					if (!bHasScannedNeighbour) {
						map[i][j] = 0;
					}
				}
			}
		}
		// Pass 3: for each wall cell, any wall two steps along the same row or column writes 7
		// into the slot between them, joining straight wall runs.
		for (int i = 2; i < nTotalRow; i += 2) {
			for (int j = 2; j < nTotalCol; j += 2) {
				if (map[i][j] >= 7) {
					for (int m = -2; m < 4; m += 2) {
						for (int n = -2; n < 4; n += 2) {
							if ((m == 0 || n == 0)) {
								if (map[i + m][j + n] == 7) {
									map[i + m / 2][j + n / 2] = 7;
								}
							}
						}
					}

				}
			}
		}

		// Pass 4: an odd-indexed slot holding 0 or 1 and walled on all four sides is a hole. Every
		// slot two steps away holding 0 or 1, except the one at (+2,+2), clears the cell halfway
		// toward it to 0, opening the hole toward those slots.
		for (int i = 1; i < nTotalRow; i += 2) {
			for (int j = 1; j < nTotalCol; j += 2) {
				if (map[i][j] <= 1 && map[i - 1][j] >= 7
						&& map[i + 1][j] >= 7 && map[i][j - 1] >= 7
						&& map[i][j + 1] >= 7) {
					for (int m = -2; m < 3; m += 2) {
						for (int n = -2; n < 3; n += 2) {
							if ((m <= 1) || (n <= 1)) {
								if (map[i + m][j + n] <= 1) {
									map[i + m / 2][j + n / 2] = 0;
								}
							}
						}
					}

				}
			}
		}

		// Pass 5 joins diagonal walls. If one diagonal pair of corners are walls and the other
		// pair are not, the slot becomes 7 when its four direct neighbours are below 7. The pass
		// skips it when both other corners are above 1. For example corners 7 and 7 against 0 and
		// 4 do not skip, so the slot becomes 7.
		for (int i = 1; i < nTotalRow; i += 2) {
			for (int j = 1; j < nTotalCol; j += 2) {

				if (map[i][j] != 7) {
					if ((map[i - 1][j - 1] >= 7) && (map[i + 1][j + 1] >= 7)) {
						if (map[i + 1][j - 1] < 7 && map[i - 1][j + 1] < 7) {
							if (map[i + 1][j - 1] > 1 && map[i - 1][j + 1] >1) {
								continue;
							}
							if ((map[i - 1][j] < 7) && (map[i][j - 1] < 7)
									&& (map[i + 1][j] < 7) && (map[i][j + 1] < 7)) {
								map[i][j] = 7;
							}
						}
					} else if ((map[i - 1][j - 1] < 7)
							&& (map[i + 1][j + 1] < 7)
							&& (map[i + 1][j - 1] >= 7)
							&& (map[i - 1][j + 1] >= 7)) {
						if (map[i - 1][j - 1] > 1 && map[i + 1][j + 1] >1) {
							continue;
						}
						if ((map[i - 1][j] < 7) && (map[i][j - 1] < 7)
								&& (map[i + 1][j] < 7) && (map[i][j + 1] < 7)) {
							map[i][j] = 7;
						}

					}
				}

			}
		}
		SDKLog.c("StaticMap>>>>");
		// Shifts the grid so expanded column colOffset + nDrawStaticMapCol sits on the origin:
		// left = origin.x + (j - colOffset - nDrawStaticMapCol) * fPitchX. With offset 0 and 50
		// columns, j = 50 falls on origin.x.
		PointF pitch = new PointF();
		pitch.x = (float) (colOffset + nDrawStaticMapCol) * fPitchX
				+ MapWinPorchX;
		pitch.y = (float) (rowOffset + nDrawStaticMapRow) * fPitchY
				+ MapWinPorchY;
		PointF docker = new PointF();
		docker.x = mOriginPoint.x - pitch.x;
		docker.y = mOriginPoint.y - pitch.y;
		// 写入静态地图
		int scannedfillleft;
		int scannedfilltop;
		// Each scanned cell becomes a square STATIC_WALL_WIDTH / MapScaleX wide; the same scale is
		// used for both sides. Its top-left corner widens the bounding box.
		for (int i = 0, j = 0; i <= nTotalRow; i++) {
			for (j = 0; j <= nTotalCol; j++) {
				if (map[i][j] == 4) {
					float left = (float) j * fPitchX + MapWinPorchX + docker.x;
					float top = (float) i * fPitchY + MapWinPorchY + docker.y;
					scannedfillleft = (int) left;
					scannedfilltop = (int) top;
					float right = left + STATIC_WALL_WIDTH / MapScaleX;
					float bottom = top + STATIC_WALL_WIDTH / MapScaleX;
					bitmapScanned.FillRectangle(left,top, right, bottom, scannedColor);
					if (scannedfillleft > mRobatMaxPoint.x) {
						mRobatMaxPoint.x = scannedfillleft;
					}
					if (scannedfillleft < mRobatMinPoint.x) {
						mRobatMinPoint.x = scannedfillleft;
					}
					if (scannedfilltop > mRobatMaxPoint.y) {
						mRobatMaxPoint.y = scannedfilltop;
					}
					if (scannedfilltop < mRobatMinPoint.y) {
						mRobatMinPoint.y = scannedfilltop;
					}
				}
			}
		}
		
		int wallfillleft;
		int wallfilltop;
		float wallpenwidth = STATIC_WALL_WIDTH  ;
		// Only cells equal to 7 are drawn as walls. The outline layer gets a square one pixel
		// larger on every side, so after composing it shows as a border around the wall.
		for (int i = 0, j = 0; i <= nTotalRow; i++) {
			for (j = 0; j <= nTotalCol; j++) {
				if (map[i][j] == 7) {
					float left = (float) j * fPitchX + MapWinPorchX + docker.x;
					float top = (float) i * fPitchY + MapWinPorchY + docker.y;
					wallfillleft = (int) left;
					wallfilltop = (int) top;
					float right = left + wallpenwidth/MapScaleX;
					float bottom = top + wallpenwidth/MapScaleX;
					bitmapWall.FillRectangle(left,top, right, bottom, wallColor);
					//在墙体加描边
					bitmapFlanger.FillRectangle(left-1,top-1, right+1, bottom+1, contourColor);

					if (wallfillleft > mRobatMaxPoint.x) {
						mRobatMaxPoint.x = wallfillleft;
					}
					if (wallfillleft < mRobatMinPoint.x) {
						mRobatMinPoint.x = wallfillleft;
					}
					if (wallfilltop > mRobatMaxPoint.y) {
						mRobatMaxPoint.y = wallfilltop;
					}
					if (wallfilltop < mRobatMinPoint.y) {
						mRobatMinPoint.y = wallfilltop;
					}
				}
			}
		}

		// The span only grows, so the zoom never tightens while a map is open.
		float fMapWidth = mRobatMaxPoint.x - mRobatMinPoint.x;
		float fMapHeight = mRobatMaxPoint.y - mRobatMinPoint.y;

		if (fMapWidth > mRobatDistancePoint.x) {
			mRobatDistancePoint.x = (int) fMapWidth;
		}
		if (fMapHeight > mRobatDistancePoint.y) {
			mRobatDistancePoint.y = (int) fMapHeight;
		}

		// Outline first, then scanned area, then walls, so walls cover the scanned fill and the
		// outline shows only at wall edges.
		Rect bitmapRect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
		Rect clientRect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
		bitmapAll.DrawImage(bitmapFlanger, bitmapRect, clientRect);
		bitmapAll.DrawImage(bitmapScanned, bitmapRect, clientRect);
		bitmapAll.DrawImage(bitmapWall, bitmapRect, clientRect);



		// The docker position is mapped like any device point. The circles use half of iD, which
		// is larger from API level 23 (M) onward.
		if (nDockerX != NONE_DOCKER_POSITION) {
			int locationx = (int) ((float) nDockerX / MapScaleX) + mOriginPoint.x;
			int locationy = (int) ((float) -nDockerY / MapScaleY) + mOriginPoint.y;

			//绘制充电桩标记
			int iD = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 8 : 10;
			bitmapAll.FillEllipse(new PointF(locationx, locationy),
					new Size(iD / 2, iD / 2), robotOuterCoreColor);

			iD = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 6 : 8;
			bitmapAll.FillEllipse(new PointF(locationx, locationy),
					new Size(iD / 2, iD / 2), dockerInnerCoreColor);
		}

		// Centre of the bounding box relative to the window origin; the view is shifted by this so
		// the drawn area is centred.
		Point scanned = new Point();
		scanned.x = mRobatMinPoint.x + (mRobatMaxPoint.x - mRobatMinPoint.x)
				/ 2 - mOriginPoint.x;
		scanned.y = mRobatMinPoint.y + (mRobatMaxPoint.y - mRobatMinPoint.y)
				/ 2 - mOriginPoint.y;

		// Picks the first level whose threshold exceeds the larger span plus nLaserSize, else the
		// last level. With width 1080 the thresholds run 257, 270, 284, 300, 317, so a need of 300
		// picks index 4, factor 3.4.
		float fCurrentSizeWidth;
		if (mRobatDistancePoint.x > mRobatDistancePoint.y) {
			fCurrentSizeWidth = mRobatDistancePoint.x + nLaserSize;
		} else {
			fCurrentSizeWidth = mRobatDistancePoint.y + nLaserSize;
		}
		int nIndex = SCALE_STEP - 1;

		for (int x = 0; x < SCALE_STEP; x++) {
			if (widthArray[x] > fCurrentSizeWidth) {
				nIndex = x;
				break;
			}
		}

		// The scaled copy into bitmapForView runs while holding the mapView monitor, as exit does
		// when it detaches the bitmap.
		synchronized (mapView)
		{
			Rect clientRectRatio = new Rect();
			scanned.x = (int) (scanned.x * scaleRatio[nIndex]);
			scanned.y = (int) (scanned.y * scaleRatio[nIndex]);

			clientRectRatio.left = scaleRect[nIndex].left - scanned.x;
			clientRectRatio.right = scaleRect[nIndex].right - scanned.x;
			clientRectRatio.top = scaleRect[nIndex].top - scanned.y;
			clientRectRatio.bottom = scaleRect[nIndex].bottom - scanned.y;

			bitmapForView.DrawImage(bitmapAll, bitmapRect, clientRectRatio);
			SDKLog.c("synchronized (mapView)>>");
		}
		// Maps replayed from history do not post UPDATE_VIEW here.
		if (!bFromHistory) {
			mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
		}
		SDKLog.c("StaticMap <<");
	}

	/**
	 * A record whose first byte is 0 or 0xFF is ignored; otherwise bytes 0 to 2 become columns,
	 * rows and grid length, read unsigned. Offsets are left as they were.
	 */
	public void addConfigData(byte[] data) {

		Log.d(LOGCAT, " addConfigData()=>>");
		if ((data[0] != 0) && (data[0] != (byte) 0xFF)) {
			for (int i = 0; i < 3; i++) {
				mapinitial[i] = (data[i] & 0xFF);
				Log.d(LOGCAT, " addConfigData mapinitial= " + mapinitial[i]
						+ data[i]);
			}
		}

	}

	/**
	 * Reads a 4-byte docker record. When the first two bytes are both zero the previous docker
	 * position stays.
	 */
	public void addDockerData(byte[] data) {
		int[] iData = new int[4];
		for (int i = 0; i < 4; i++) {
			iData[i] = (data[i] & 0xFF);
		}
		Log.d(LOGCAT, " addDockerData()=>>");
		if ((iData[1] == 0) && (iData[0] == 0)) {
			return;
		}
		// Little-endian 16-bit values turned signed: bytes 0x38 0xFF give 65336, which becomes
		// -200.
		this.nDockerX = (iData[1] << 8) + iData[0];
		this.nDockerY = (iData[3] << 8) + iData[2];
		if (this.nDockerX > 32767) {
			this.nDockerX = this.nDockerX - 65536;
		}
		if (this.nDockerY > 32767) {
			this.nDockerY = this.nDockerY - 65536;
		}
		Log.d(LOGCAT, " addDockerData()=<<");
	}

	/**
	 * Splits a batch into 18-byte records, skipping each record's first two bytes and keeping 16
	 * as 32 hex characters. Exceptions are caught and logged, so a bad batch leaves the records
	 * already queued.
	 */
	protected void addData(byte[] data) {
		Log.d(LOGCAT, " addData()=>>");
		if (mapData == null) {
			Log.d(LOGCAT, " mapData ==null");
			return;
		}
		int len = data.length / 18;
		int increase = 2 + 16;
		int pos = 0;
		String readLine;
		try {
			while (pos < data.length) {
				readLine = HexStrUtils.bytesToHexString(Arrays.copyOfRange(
						data, pos + 2, pos + increase));
				// A record equal to this zero string ends the batch.
				if ((readLine.equals("0000000000000000000000000000000000"))) {
					break;
				}
				synchronized (lock) {
					mapData.add(readLine);
				}
				pos += increase;
			}
			Log.d(LOGCAT, " count= " + mapData.size());
			// Sets the publish interval to queue length divided by records in the batch, at least
			// 1. If 2 records arrive and the queue then holds 10, only every 5th record is drawn
			// to screen, so a backlog drains faster.
			nUpdateFramePerCount = mapData.size() / len;
			if (nUpdateFramePerCount < 1) {
				nUpdateFramePerCount = 1;
			}
		} catch (Exception e) {
			Log.d("Batch", e.getStackTrace().toString());
		}
	}

	/**
	 * Clears the header, derived sizes, docker and static-map counters. Clearing isMapConfigured
	 * makes the next DrawScanArea run initMap.
	 */
	public void resetMapConfig() {
		mapinitial[0] = 0;
		mapinitial[1] = 0;
		mapinitial[2] = 0;
		mapinitial[3] = 0;
		mapinitial[4] = 0;
		mapinitial[5] = 0;
		nStaticMapSN = -1;
		MapSizeCol = mapinitial[0];
		MapSizeRow = mapinitial[1];
		GridLength = mapinitial[2];
		isMapConfigured = false;
		nDockerX = NONE_DOCKER_POSITION;
		nDockerY = NONE_DOCKER_POSITION;
		nTotalStaticMapData = 0;
		nReceiveStaticMapData = 0;
		nReceiveStaticMapRow = 0;
		nReceiveStaticMapCol = 0;
		nReceiveStaticMapPitch = 0;
		nDrawStaticMapRow = 0;
		nDrawStaticMapCol = 0;
		nStaticMapRowOffset = 0;
		nStaticMapColOffset = 0;
		staticMapArray = null;
		map = null;
	}

	/**
	 * Like resetMapConfig but keeps mapinitial and isMapConfigured, so initMap afterwards still
	 * uses the last header.
	 */
	public void resetStaticMapConfig() {
		nDockerX = NONE_DOCKER_POSITION;
		nDockerY = NONE_DOCKER_POSITION;
		nTotalStaticMapData = 0;
		nReceiveStaticMapData = 0;
		nReceiveStaticMapRow = 0;
		nReceiveStaticMapCol = 0;
		nReceiveStaticMapPitch = 0;
		nDrawStaticMapRow = 0;
		nDrawStaticMapCol = 0;
		nStaticMapRowOffset = 0;
		nStaticMapColOffset = 0;
		staticMapArray = null;
		map = null;
	}

	/**
	 * Returns to NOT_START and stops any pending static-map request from being treated as active.
	 */
	public void initHobotState() {
		bAskStaticMapData = false;
		this.hobotTaskState = WORK_STATE_NOT_START;
	}

	/**
	 * Stops the worker and replaces the queue, so records still waiting are dropped.
	 */
	public void ContinueCleanPause() {
		Log.d(LOGCAT, " Hobot:ContinueCleanPause bStart =" + bStart);
		stopThread();
		bStart = false;
		m_done = true;
		mapData = new ArrayList<String>();
	}

	/**
	 * Starts the worker on a fresh queue without clearing bitmaps or running initMap, so new scans
	 * draw over the existing map.
	 */
	public void ContinueClean() {
		Log.d(LOGCAT, " Hobot:ContinueClean bStart =" + bStart);
		mapData = new ArrayList<String>();
		createThread();
	}

	/**
	 * The view loses its bitmap under the mapView monitor before the bitmaps are freed, and the
	 * state returns to NOT_START.
	 */
	public void exit() {
		if (bStart) {
			stopThread();
			mapData = null;
		}
		synchronized (mapView) {
			mapView.bitmap = null;
		}
		
		initHobotState();
		freeBitmap();
	}

	/**
	 * Fills every existing bitmap with opaque white, then asks the listener to redraw; the
	 * listener must be set.
	 */
	public void cleanBitmap() {
		if (bitmapAll != null) {
			bitmapAll.fillColor(0xFFFFFFFF);
		}
		if (bitmapWall != null) {
			bitmapWall.fillColor(0xFFFFFFFF);
		}
		if (bitmapScanned != null) {
			bitmapScanned.fillColor(0xFFFFFFFF);
		}
		if (bitmapLastScanned != null) {
			bitmapLastScanned.fillColor(0xFFFFFFFF);
		}
		if (bitmapFlanger != null) {
			bitmapFlanger.fillColor(0xFFFFFFFF);
		}
		if (bitmapForView != null) {
			bitmapForView.fillColor(0xFFFFFFFF);
		}
		getListener().hobotUpdateView();
	}
	/**
	 * Frees each bitmap and nulls its field, so later null checks skip it.
	 */
	public void freeBitmap() {
		if (bitmapAll != null) {
			bitmapAll.freeBitmap();
			bitmapAll = null;
		}
		if (bitmapWall != null) {
			bitmapWall.freeBitmap();
			bitmapWall = null;
		}
		if (bitmapScanned != null) {
			bitmapScanned.freeBitmap();
			bitmapScanned = null;
		}
		if (bitmapLastScanned != null) {
			bitmapLastScanned.freeBitmap();
			bitmapLastScanned = null;
		}

		if (bitmapFlanger != null) {
			bitmapFlanger.freeBitmap();
			bitmapFlanger = null;
		}
		if (bitmapForView != null) {
			bitmapForView.freeBitmap();
			bitmapForView = null;
		}
	}

	/**
	 * Stops the worker, drops the queue and forgets the static map, so the next doAutoCleanTask
	 * goes to StartClean.
	 */
	public void StopClean() {

		Log.d(LOGCAT, " Hobot:StopClean bStart =" + bStart);
		stopThread();
		mapData = null;
		hobotTaskState = WORK_STATE_STOP;
		bHasStaticMap = false;

	}

	/**
	 * Does nothing unless a worker was started. The worker sees m_done after its current sleep.
	 */
	public void stopThread() {
	Log.d(LOGCAT, " Hobot:stopThread bStart =" + bStart);
		if (!bStart) {
			return;
		}

		boolean retry = true;
		m_done = true;
		// join is repeated until it returns without interruption, so the method only returns after
		// the thread has ended.
		while (retry) {
			try {
				mUpdateMapThread.join();
				retry = false;
				mUpdateMapThread = null;
			} catch (InterruptedException e) {
				e.getStackTrace();
				Log.d(LOGCAT, "catch IOException hit in stopPlayback", e);
			}
		}

		bStart = false;
	}

	/**
	 * Ignored while a worker runs. Existing bitmaps are blanked, static-map state is reset with
	 * the header kept, and initMap rebuilds bitmaps before the worker starts.
	 */
	public void StartClean() {
		Log.d(LOGCAT, " Hobot:StartClean bStart =" + bStart);

		if (bStart) {
			return;
		}

		mapData = new ArrayList<String>();

		if (this.bitmapForView != null) {
			this.bitmapForView.fillColor(0xFFFFFFFF);
			this.cleanBitmap();
			getListener().hobotUpdateView();
		}
		resetStaticMapConfig();
		initMap();
		createThread();
	}

	/**
	 * Refuses when a thread object or bStart is set. The first delay is 100; DrawScanArea then
	 * adjusts it.
	 */
	protected void createThread() {
		Log.d(LOGCAT, " Hobot:createThread bStart =" + bStart);
		if ((mUpdateMapThread != null) || (bStart)) {
			Log.d(LOGCAT, "大問題  mUpdateMapThread!= null || bStart");
			return;
		}

		if (mapData == null) {
			mapData = new ArrayList<String>();
		}
		nDelayMs = 100;
		updateDynamicMap();
		bStart = true;

	}

	/**
	 * Worker loop: takes the head record, converts its 32 hex characters into 16 unsigned ints and
	 * hands them to DrawScanArea. It sleeps nDelayMs between records, as set by DrawScanArea.
	 */
	public void updateDynamicMap() {
		Log.d(LOGCAT, " Hobot:updateDynamicMap bStart =" + bStart);
		m_done = false;
		mUpdateMapThread = new Thread(new Runnable() {
			public void run() {
				String readLine;
				while (!m_done) {
					if (m_done) {
						break;
					}
					if (mapData.size() > 0) {
						synchronized (lock) {
							readLine = mapData.get(0);
							mapData.remove(0);
						}
						Log.d(LOGCAT, " mapData.size() >0 " + readLine);
						// Six-character entries are logged and skipped.
						if (readLine.length() == 6) {
							Log.d(LOGCAT, " 8888 error readLine.length() == 6 ");
						} else {
							byte[] dataPoint = HexStrUtils
									.hexStringToBytes(readLine);
							int[] iData = new int[16];
							for (int i = 0; i < 16; i++) {
								iData[i] = (dataPoint[i] & 0xFF);
							}
							DrawScanArea(iData);

						}
					}
					try {
						Thread.sleep(nDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});

		mUpdateMapThread.setPriority(Thread.MAX_PRIORITY);
		mUpdateMapThread.start();
	}

	/**
	 * Derives every scale and pixel size from mapinitial and the view, and recreates all bitmaps.
	 * Both bitmap dimensions and both window sizes come from getWidth, so the map area is square.
	 */
	private void initMap() {

		// Without a row count no scale can be derived, so the previous bitmaps and scales stay.
		if (mapinitial[1] == 0) {
			return;
		}
		bCheckSpeed = true;
		nDelayMs = 100;
		nUpdateFramePerCount = 1;
		nUpdateFrameCount = 0;

		int iWidth = mapView.getWidth();
		int iHeight = mapView.getWidth();
		int iWidth1 = mapView.getWidth();
		iHeight = mapView.getWidth();
		Log.d("SIZE initMap", String.valueOf(iWidth) + "," + String.valueOf(iHeight));

		MapSizeRow = mapinitial[1];
		MapSizeCol = mapinitial[0];
		GridLength = mapinitial[2];
		// Walls and static walls are drawn half a grid length wide.
		STATIC_WALL_WIDTH = (GridLength / 2);

		WALL_WIDTH = (GridLength / 2) ;
		int nWallWidth = (this.WALL_WIDTH);
		MapSizeRow *= Config_Scale ;
		MapSizeCol *= Config_Scale;

		nAlignGridXP1 = (int) (nWallWidth / 2.0F / this.MapScaleX);
		nAlignGridXP2 = (int) (nWallWidth / this.MapScaleX);
		nAlignGridYP1 = (int) (nWallWidth / 2.0F / this.MapScaleY);
		nAlignGridYP2 = (int) (nWallWidth / this.MapScaleY);

		this.isMapConfigured = true;
		MapWinSizeX = iWidth1 - this.MapWinPorchX * 2;
		MapWinSizeY = iWidth - this.MapWinPorchY * 2;
		// Example: 50 columns times 2 gives 100, times grid length 50 gives 5000 units over a
		// 1000-pixel window, so MapScaleX is 5 and device X 500 lands 100 pixels right of the
		// origin.
		MapScaleX = (float) (MapSizeCol * GridLength) / (float) (MapWinSizeX);
		MapScaleY = (float) (MapSizeRow * GridLength) / (float) (MapWinSizeY);
		MapRealSizeX = (MapSizeCol * GridLength) / nWallWidth;
		MapRealSizeY = (MapSizeRow * GridLength) / nWallWidth;
		// With a 1000-pixel view and 5000 units of rows, PixelsPerMm is 0.2, so DIM1 becomes 216
		// pixels and nLaserSize 324.
		this.PixelsPerMm = (float) iWidth1 / (GridLength * MapSizeRow);
		this.MmRobotDim1 = this.PixelsPerMm * ROBOT_DIM1;
		this.MmRobotDim2 = this.PixelsPerMm * ROBOT_DIM2;
		this.MmRobotDim3 = this.PixelsPerMm * ROBOT_DIM3;
		this.MmRobotDim4 = this.PixelsPerMm * ROBOT_DIM4;
		nLaserSize = (int) (MmRobotDim1 * 3.0F / 2.0F);
		PointF mapPorch = new PointF(MapWinPorchX, MapWinPorchY);
		PointF mapSize = new PointF(MapWinSizeX, MapWinSizeY);
		// The origin and bounding box restart at the window centre, and the span restarts at zero.
		this.mOriginPoint.x = MapWinSizeX / 2 + MapWinPorchX;
		this.mOriginPoint.y = MapWinSizeY / 2 + MapWinPorchY;
		this.mRobatMaxPoint.x = this.mOriginPoint.x;
		this.mRobatMaxPoint.y = this.mOriginPoint.y;
		this.mRobatMinPoint.x = this.mOriginPoint.x;
		this.mRobatMinPoint.y = this.mOriginPoint.y;
		this.mRobatDistancePoint.x = 0;
		this.mRobatDistancePoint.y = 0;

		// For each factor f, the target rectangle is the view scaled by f about its centre: width
		// 1000 and f = 2.0 give (-500,-500)-(1500,1500). The threshold is width / f.
		float[] scaleMap = { 4.2f, 4.0f, 3.8f, 3.6f, 3.4f, 3.2f, 3.0f, 2.8f,
				2.6f, 2.4f, 2.2f, 2.0f };
		for (int i = 0; i < SCALE_STEP; i++) {
			float factor = scaleMap[i];
			this.widthArray[i] = (int) (iWidth1 / factor);
			this.scaleRatio[i] = factor;
			float ratio = iWidth1 * factor;
			float nLeft = (iWidth1 - ratio) / 2;
			float nTop = (iWidth - ratio) / 2;
			float nRight = nLeft + ratio;
			float nBottom = nTop + ratio;
			this.scaleRect[i] = new Rect((int) nLeft, (int) nTop, (int) nRight, (int) nBottom);
		}

		// All layers share the view's size so they can be composed with identical rectangles.
		bitmapAll = new CLastScan8Bitmap(iWidth1, iHeight);
		bitmapAll.setupArray();
		bitmapForView = new CBitmap(iWidth1, iHeight);
		bitmapWall = new CBitmap(iWidth1, iHeight);
		bitmapScanned = new CScanBitmap(iWidth1, iHeight);
		bitmapScanned.initPoints();
		bitmapLastScanned = new CLastScan8Bitmap(iWidth1, iHeight);
		bitmapLastScanned.setupArray();

		bitmapFlanger = new CBitmap(iWidth1, iHeight);

		// Clearing the laser history and isLaserScanned makes the first laser record after init
		// only set a starting point.
		previousLocationX = 0;
		previousLocationY = 0;

		drawRightScanLaserX[0] = 0;
		drawRightScanLaserX[1] = 0;
		drawRightScanLaserY[0] = 0;
		drawRightScanLaserY[1] = 0;
		drawLeftScanLaserX[0] = 0;
		drawLeftScanLaserX[1] = 0;
		drawLeftScanLaserY[0] = 0;
		drawLeftScanLaserY[1] = 0;

		drawCenterScanLaserX[0] = 0;
		drawCenterScanLaserX[1] = 0;
		drawCenterScanLaserY[0] = 0;
		drawCenterScanLaserY[1] = 0;

		drawCenterScanRobotX[0] = 0;
		drawCenterScanRobotX[1] = 0;
		drawCenterScanRobotY[0] = 0;
		drawCenterScanRobotY[1] = 0;

		this.isLaserScanned = false;
		this.iLaserScanCount = 0;
		this.isMapConfigured = true;
		mapView.bitmap = bitmapForView;

	}

	/**
	 * Record layout: seven little-endian 16-bit pairs (right laser X and Y, left laser X and Y,
	 * robot X and Y, heading) followed by a record type and a flags byte. Always returns 0.
	 */
	private int DrawScanArea(int[] scanArray) {
		long startTime = SystemClock.uptimeMillis();
		if (!isMapConfigured) {

			initMap();
		}
		// Runs initMap lazily when no map is configured, so records can arrive before any
		// header-driven setup.
		int rightLaserX = (scanArray[1] << 8) + scanArray[0];
		int rightLaserY = (scanArray[3] << 8) + scanArray[2];
		int leftLaserX = (scanArray[5] << 8) + scanArray[4];
		int leftLaserY = (scanArray[7] << 8) + scanArray[6];
		int centerRobotX = (scanArray[9] << 8) + scanArray[8];
		int centerRobotY = (scanArray[11] << 8) + scanArray[10];
		int robotDirection = (scanArray[13] << 8) + scanArray[12];
		// 转换为有符号16位数值
		if (rightLaserX > 32767) {
			rightLaserX -= 65536;
		}
		if (rightLaserY > 32767) {
			rightLaserY -= 65536;
		}
		if (leftLaserX > 32767) {
			leftLaserX -= 65536;
		}
		if (leftLaserY > 32767) {
			leftLaserY -= 65536;
		}
		if (centerRobotX > 32767) {
			centerRobotX -= 65536;
		}
		if (centerRobotY > 32767) {
			centerRobotY -= 65536;
		}
		// The heading is made signed and divided by 10.
		robotDirection = (robotDirection > 32767 ? robotDirection - 65536 : robotDirection) / 10;
		int recordType = scanArray[14];
		boolean rightLateralScanned = ((scanArray[15] & 0x01) == 0x01);
		boolean leftLateralScanned = ((scanArray[15] & 0x02) == 0x02);
		// Types 0x0E and 0x11 only move the robot marker; types 0x01, 0x02, 0x03, 0x05, 0x64, 0x6E
		// and 0x8C also update lasers and walls; any other type is ignored.
		boolean isCenterScan = recordType == 0x0E || recordType == 0x11;
		if (!(recordType == 0x01 || recordType == 0x02 || recordType == 0x03 || recordType == 0x05
				|| recordType == 0x64 || recordType == 0x6E || recordType == 0x8C)
				&& !isCenterScan) {
			return 0;
		}

		// bitmapAll is rebuilt from the persistent layers on every record; walls, outline and
		// scanned area accumulate in their own bitmaps.
		try {
			bitmapLastScanned.fillColor(0xFFFFFFFF);
			bitmapAll.clear();
			bitmapAll.fillColor(0xFFFFFFFF);
			if (!isCenterScan) {

				// The current end points move to index 1 before the new ones are computed, keeping
				// the two most recent scans.
				drawRightScanLaserX[1] = drawRightScanLaserX[0];
				drawRightScanLaserY[1] = drawRightScanLaserY[0];
				drawLeftScanLaserX[1] = drawLeftScanLaserX[0];
				drawLeftScanLaserY[1] = drawLeftScanLaserY[0];

				// Device point to pixel, then snapped to the wall grid by allignGrid.
				drawRightScanLaserX[0] = (int) ((float) rightLaserX
						/ MapScaleX + mOriginPoint.x);
				drawRightScanLaserY[0] = (int) ((float) -rightLaserY
						/ MapScaleY + mOriginPoint.y);
				drawRightScanLaserX[0] = allignGrid(drawRightScanLaserX[0],
						this.MapScaleX, WALL_WIDTH);
				drawRightScanLaserY[0] = allignGrid(drawRightScanLaserY[0],
						this.MapScaleY, WALL_WIDTH);

				drawLeftScanLaserX[0] = (int) ((float) leftLaserX / MapScaleX + mOriginPoint.x);
				drawLeftScanLaserY[0] = (int) ((float) -leftLaserY / MapScaleY + mOriginPoint.y);
				drawLeftScanLaserX[0] = allignGrid(drawLeftScanLaserX[0],this.MapScaleX, WALL_WIDTH);
				drawLeftScanLaserY[0] = allignGrid(drawLeftScanLaserY[0],this.MapScaleY, WALL_WIDTH);
				// Flag bit 0 marks a right wall hit and bit 1 a left one. The wall square starts
				// half a wall width before the hit point, so after snapping it covers the point.
				float WallWidthPitchX = (float) (WALL_WIDTH / 2)/ MapScaleX;
				float WallWidthPitchY = (float) (WALL_WIDTH / 2)/ MapScaleY;
				if (leftLateralScanned == true) {
					int leftGridX = (int) ((float) leftLaserX / MapScaleX+ mOriginPoint.x - WallWidthPitchX);
					int leftGridY = (int) ((float) -leftLaserY / MapScaleY+ mOriginPoint.y - WallWidthPitchY);
					leftGridX = allignGrid(leftGridX, this.MapScaleX,WALL_WIDTH);
					leftGridY = allignGrid(leftGridY, this.MapScaleY,WALL_WIDTH);

					float left = (float) leftGridX ;
					float top = (float) leftGridY ;
					float right = left + this.WALL_WIDTH / this.MapScaleX;
					float bottom = top + this.WALL_WIDTH	/ this.MapScaleX;
					bitmapWall.FillRectangle(left,top, right, bottom, wallColor);
					//在墙体绘制描边
					bitmapFlanger.FillRectangle(left-1,top-1, right+1, bottom+1, contourColor);
				}

				if (rightLateralScanned == true) {
					int rightGridX = (int) ((float) rightLaserX / MapScaleX + mOriginPoint.x	- WallWidthPitchX);
					int rightGridY = (int) ((float) -rightLaserY / MapScaleY+ mOriginPoint.y - WallWidthPitchY);
					rightGridX = allignGrid(rightGridX, this.MapScaleX,	WALL_WIDTH);
					rightGridY = allignGrid(rightGridY, this.MapScaleY,	WALL_WIDTH);
					float left = (float) rightGridX;
					float top = (float) rightGridY;
					float right = left + this.WALL_WIDTH / this.MapScaleX;
					float bottom = top + this.WALL_WIDTH / this.MapScaleX;
					bitmapWall.FillRectangle(left, top, right, bottom,wallColor);
					//在墙体绘制描边
					bitmapFlanger.FillRectangle(left-1,top-1, right+1, bottom+1, contourColor);
				}

				// The first laser record only seeds index 0; with no previous points there is no
				// strip to fill yet.
				iLaserScanCount++;

				if (isLaserScanned == false) {
					isLaserScanned = true;
					return 0;
				}

				// laserAreaPoint
				 Point[] LaserPoint = new Point[4];
				 for( int i=0; i< LaserPoint.length;i++)
				 {
				 LaserPoint[i] = new Point() ;
				 }
				 LaserPoint[0].x = drawLeftScanLaserX[0];
				 LaserPoint[0].y = drawLeftScanLaserY[0];
				
				 LaserPoint[1].x = drawLeftScanLaserX[1];
				 LaserPoint[1].y = drawLeftScanLaserY[1];
				
				 LaserPoint[2].x = drawRightScanLaserX[1];
				 LaserPoint[2].y = drawRightScanLaserY[1];
				
				 LaserPoint[3].x = drawRightScanLaserX[0];
				 LaserPoint[3].y = drawRightScanLaserY[0];
				
				// The strip is filled permanently into bitmapScanned; bitmapAll keeps the same
				// points for its own FillPolygonPoint during composing.
				bitmapScanned.setCurvePoints(LaserPoint);
				bitmapScanned.FillPolygonPoint(scannedColor);
				bitmapAll.setCurvePoints(LaserPoint);
				// paint the new scan area.
			}

			// The robot position widens the bounding box even when this record is not published.
			int RobotLocationX = (int) ((float) centerRobotX / MapScaleX)+ mOriginPoint.x;
			int RobotLocationY = (int) ((float) -centerRobotY / MapScaleY)+ mOriginPoint.y;

			if (RobotLocationX > mRobatMaxPoint.x) {
				mRobatMaxPoint.x = RobotLocationX;
			}
			if (RobotLocationX < mRobatMinPoint.x) {
				mRobatMinPoint.x = RobotLocationX;
			}
			if (RobotLocationY > mRobatMaxPoint.y) {
				mRobatMaxPoint.y = RobotLocationY;
			}
			if (RobotLocationY < mRobatMinPoint.y) {
				mRobatMinPoint.y = RobotLocationY;
			}

			float fMapWidth = mRobatMaxPoint.x - mRobatMinPoint.x;
			float fMapHeight = mRobatMaxPoint.y - mRobatMinPoint.y;

			if (fMapWidth > mRobatDistancePoint.x) {
				mRobatDistancePoint.x = (int) fMapWidth;
			}
			if (fMapHeight > mRobatDistancePoint.y) {
				mRobatDistancePoint.y = (int) fMapHeight;
			}

			// Skipped records return with a 1 ms delay so the worker catches up. With an interval
			// of 5, records 1 to 4 return here and the 5th composes.
			this.nUpdateFrameCount++;
			if (this.nUpdateFrameCount < this.nUpdateFramePerCount) {
				this.nDelayMs = 1;

				return 0;
			}

			this.nUpdateFrameCount = 0;

			Rect bitmapRect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
			Rect clientRect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);

			// Outline, scanned area, current strip, walls, docker, then the robot's skirt and two
			// core circles on top.
			bitmapAll.DrawImage(bitmapFlanger, bitmapRect, clientRect);
			bitmapAll.DrawImage(bitmapScanned, bitmapRect, clientRect);
			bitmapAll.FillPolygonPoint();
			bitmapAll.DrawImage(bitmapWall, bitmapRect, clientRect);
			if (nDockerX != NONE_DOCKER_POSITION) {
				int locationx = (int) ((float) nDockerX / MapScaleX)
						+ mOriginPoint.x;
				int locationy = (int) ((float) -nDockerY / MapScaleY)
						+ mOriginPoint.y;
				int iD = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 8
						: 10;
				bitmapAll.FillEllipse(new PointF(locationx, locationy),
						new Size(iD / 2, iD / 2), robotOuterCoreColor);
				iD = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 6 : 8;
				bitmapAll.FillEllipse(new PointF(locationx, locationy),
						new Size(iD / 2, iD / 2), dockerInnerCoreColor);
			}

			// drawCenter
			float fRobotOuterCoreWidth = 0f;

			fRobotOuterCoreWidth = MmRobotDim1 / 2;
			bitmapAll.FillEllipse(new PointF(RobotLocationX, RobotLocationY),
					new Size((int) fRobotOuterCoreWidth,
							(int) fRobotOuterCoreWidth), robotOuterSkirtColor);

			fRobotOuterCoreWidth = MmRobotDim3 / 2;
			bitmapAll.FillEllipse(new PointF(RobotLocationX, RobotLocationY),
					new Size((int) fRobotOuterCoreWidth,
							(int) fRobotOuterCoreWidth), robotOuterCoreColor);
			float fRobotInnerCoreWidth = MmRobotDim4 / 2;
			bitmapAll.FillEllipse(new PointF(RobotLocationX, RobotLocationY),
					new Size((int) fRobotInnerCoreWidth,
							(int) fRobotInnerCoreWidth), robotInnerCoreColor);

			previousLocationX = centerRobotX;
			previousLocationY = centerRobotY;

			// Same centring and zoom choice as StaticMap, from the bounding box and span.
			Point scanned = new Point();
			scanned.x = mRobatMinPoint.x
					+ (mRobatMaxPoint.x - mRobatMinPoint.x) / 2 - mOriginPoint.x;
			scanned.y = mRobatMinPoint.y
					+ (mRobatMaxPoint.y - mRobatMinPoint.y) / 2 - mOriginPoint.y;

			float fCurrentSizeWidth;

			if (mRobatDistancePoint.x > mRobatDistancePoint.y) {
				fCurrentSizeWidth = mRobatDistancePoint.x + nLaserSize;
			} else {
				fCurrentSizeWidth = mRobatDistancePoint.y + nLaserSize;

			}

			int nIndex = SCALE_STEP - 1;
			for (int x = 0; x < SCALE_STEP; x++) {
				if (widthArray[x] > fCurrentSizeWidth) {
					nIndex = x;
					break;
				}

			}

			Log.d(LOGCAT,
					" nIndex=" + nIndex + "widthArray[x]" + widthArray[nIndex]
							+ "fRatio=" + fCurrentSizeWidth);

			// The copy is done while holding the mapView monitor; UPDATE_VIEW is posted after the
			// monitor is released.
			synchronized (mapView)
			{
				Rect clientRectRatio = new Rect();
				scanned.x = (int) (scanned.x * scaleRatio[nIndex]);
				scanned.y = (int) (scanned.y * scaleRatio[nIndex]);

				clientRectRatio.left = scaleRect[nIndex].left - scanned.x;
				clientRectRatio.right = scaleRect[nIndex].right - scanned.x;
				clientRectRatio.top = scaleRect[nIndex].top - scanned.y;
				clientRectRatio.bottom = scaleRect[nIndex].bottom - scanned.y;

				bitmapForView.DrawImage(bitmapAll, bitmapRect, clientRectRatio);
			}

			mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());

			// Aims at about 100 per record: a draw measured at 30 gives a 70 delay, and 100 or
			// more gives 1.
			if (bCheckSpeed) {
				long endTime = SystemClock.uptimeMillis();
				long fMSec = endTime - startTime;
				Log.d(LOGCAT, " fMSec= " + fMSec);

				if (fMSec < 100) {

					this.nDelayMs = (int) (100 - fMSec);
				} else {
					this.nDelayMs = 1;
				}
			}
		} catch (Exception ex) {
			// Any exception during drawing is logged and the record is dropped; the worker keeps
			// running.
			Log.d("", ex.toString());
		}

		return (0);
	}

	/**
	 * Stores the position as new_map_col and new_map_row and returns 0 when both lie below
	 * mapSize, else 1.
	 */
	private int UpdateMapGrid(int[] centerposition) {
		int possible = 1;
		int poslong = 0, posshort = 0;
		poslong = centerposition[0];
		posshort = centerposition[1];

		this.new_map_col = poslong;
		this.new_map_row = posshort;

		if (this.new_map_row < this.mapSize[0]
				&& this.new_map_col < this.mapSize[1]) {
			possible = 0;
		}
		return (possible);
	}

	/**
	 * Snaps a pixel to a multiple of length / Pitch after adding half a step. For length 25 and
	 * Pitch 5 the half step is (int)(12 / 5.0) = 2 and the step is 5, so 102 becomes 104 - 4 = 100
	 * and 103 becomes 105.
	 */
	private int allignGrid(int grid, float Pitch, int length) {
		int alignGrid = 0;
		int pixelsValue = grid + (int) (length / 2 / Pitch);
		int gridAlignValue = (int) (length / Pitch);

		alignGrid = pixelsValue - pixelsValue % gridAlignValue;
		return (alignGrid);
	}

	/**
	 * Same snapping with the half step and step precomputed in initMap from WALL_WIDTH.
	 */
	private int allignGridX(int gridX) {
		int alignGridX = 0;
		int gridXTransform = gridX + this.nAlignGridXP1;
		alignGridX = gridXTransform - gridXTransform % nAlignGridXP2;
		return (alignGridX);
	}

	private int allignGridY(int gridY) {
		int alignGridY = 0;

		int gridYTransform = gridY + this.nAlignGridYP1;
		alignGridY = gridYTransform - gridYTransform % nAlignGridYP2;

		return (alignGridY);
	}



	/**
	 * Entering QUERY_STATIC_MAP first lets addStaticMapConfigData accept the reply.
	 */
	public void queryStaticMap() {
		Log.d(LOGCAT, " getStaticMap ");
		this.hobotTaskState = WORK_STATE_QUERY_STATIC_MAP;
		getListener().showProgress("連線機器人詢問靜態地圖,請稍候...", 10000);
		legeeDevice.sendCommandWithSN("user_command", HexStrUtils.hexStringToBytes("109968"), QUERY_STATIC_MAP);
	}

	/**
	 * Leaves hobotTaskState unchanged, so addStaticMapConfigData handles a reply only if the state
	 * is already QUERY_STATIC_MAP.
	 */
	public void queryStaticMapNice() {
		Log.d(LOGCAT, " getStaticMap ");
		legeeDevice.sendCommandWithSN("user_command", 16, QUERY_STATIC_MAP);
	}

	/**
	 * A lost connection is handled like exit: the worker stops and bitmaps are freed.
	 */
	public void processDevicDisconnect() {
		exit();
	}

	/**
	 * Only records the task; nothing shown here reads it.
	 */
	public void updateRobotRemoteTask(int nRemoteTask) {
		Log.d(LOGCAT, " updateRobotRemoteTask = " + nRemoteTask);
		this.nCurrentRemoteTask = nRemoteTask;
	}

	public boolean isbHasStaticMap() {
		return bHasStaticMap;
	}

	/**
	 * Null once bitmaps are freed or before the first initMap.
	 */
	public Bitmap getSaveBitmap() {
		if (bitmapForView == null) {
			return null;
		}
		return bitmapForView.bitmap;
	}

	/**
	 * Gives "-1" when no static map header has been read since the last reset.
	 */
	public String getStaticMapSN() {
		return String.valueOf(nStaticMapSN);
	}

	/**
	 * Replays a stored map. It frees bitmaps and resets config, then loads the record's header and
	 * goes straight to GET_STATIC_MAP_DATA, skipping the query. bFromHistory stops StaticMap from
	 * posting UPDATE_VIEW.
	 */
	public void addCleanRecordConfigData(RecordInfoObj recordData) {
		Log.d(LOGCAT, " Hobot:addCleanRecordConfigData bStart =" + bStart);
		freeBitmap();
		resetMapConfig();
		this.hobotTaskState = WORK_STATE_QUERY_STATIC_MAP;
		bHasStaticMap = true;
		bFromHistory = true;
		// Set after resetMapConfig, so the record's docker survives the reset.
		this.nDockerX = recordData.nDockerX;
		this.nDockerY = recordData.nDockerY;
		nStaticMapDataCRC = recordData.nCRC;
		mapinitial[0] = recordData.nMaxCol;
		mapinitial[1] = recordData.nMaxRow;
		mapinitial[2] = recordData.nPitch;
		mapinitial[3] = recordData.nOffsetX;
		mapinitial[4] = recordData.nOffsetY;

		nReceiveStaticMapCol = mapinitial[0];
		nReceiveStaticMapRow = mapinitial[1];
		nReceiveStaticMapPitch = mapinitial[2];
		nStaticMapColOffset = mapinitial[3];
		nStaticMapRowOffset = mapinitial[4];

		nStaticMapSN = recordData.nMapSN;

		nTotalCompressStaticMapData = recordData.nLength;
		nDrawStaticMapRow = nReceiveStaticMapRow;
		nDrawStaticMapCol = nReceiveStaticMapCol;
		nTotalStaticMapData = nDrawStaticMapCol * nDrawStaticMapRow;
		staticMapArray = new byte[nTotalStaticMapData];
		staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
		bAskStaticMapData = true;
		hobotTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
		nCurrentStaticMapPacketNum = 0;
		nCRCRetryCount = 0;
		// Appends the map index as two lowercase hex digits: index 10 gives "12AA0a".
		sStaticMapCommandStr = String.format(Locale.ENGLISH, "12AA%02x",
				recordData.nMapIndex);
		askStaticMapData();
	}

}
