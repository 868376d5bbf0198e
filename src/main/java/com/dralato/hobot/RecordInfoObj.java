/*
 * Decodes one cleaning record from a raw byte packet into public fields: run time, map and result
 * codes, dock and robot positions, cleaned area, start time, grid geometry and map serial number.
 * The byte-array constructor fills all of them at once, while the no-argument constructor leaves
 * every number at zero. The two string methods format the start time and fall back to the phone's
 * current time when the record's year and month are both zero.
 */
package com.dralato.hobot;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordInfoObj {
    public int nLength; /*cmd基本信息长度*/
    public int nWorkMin; /*工作时间-分钟*/
    public int nWorkSec; /*工作时间-秒钟*/
    public int nMapIndex; /*地图号*/
    public int nTaskResult; /*清扫结果*/
    public int nCleanMode;  /* 清扫模式  */
    public int nCRC;    /*数据CRC*/

    public int nDockerX; /*充电座位置X*/
    public int nDockerY; /*充电座位置Y*/

    public int nRobotX; /* 工作结束时机器人位置 */
    public int nRobotY;

    public float fCleanArea;   /*清扫面积*/

    public int nYear;   /*工作启动时间*/
    public int nMonth;
    public int nDay;
    public int nHour;
    public int nMin;

    public int nOffsetX;  /*X偏移*/
    public int nOffsetY;  /*Y偏移*/
    public int nMaxCol;   /*X轴最大数*/
    public int nMaxRow;   /*Y轴最大数*/
    public int nPitch;     /*格子尺寸*/

    public int nMapSN;  /*扫描时的地图SN*/

    public String sWorkDateTime;

    /*
    *从原始数据生成清扫记录信息，其中data[2]-data[3]为长度
     */
    public RecordInfoObj(byte data[]) {
        // Reads fixed offsets up to index 38, so data needs at least 39 bytes or an
        // ArrayIndexOutOfBoundsException is thrown. Multi-byte integers are little-endian: bytes
        // 0x28, 0x01 at indexes 2 and 3 give 0x28 + (0x01 << 8) = 296.
        nLength = (data[2] & 0xFF);
        nLength +=(data[3] & 0xFF) << 8;

        /*工作时间(秒)，4字节小端*/
        int nWorkTimeSec = (data[4] & 0xFF);
        nWorkTimeSec += (data[5] & 0xFF) << 8;
        nWorkTimeSec += (data[6] & 0xFF) << 16;
        nWorkTimeSec += (data[7] & 0xFF) << 24;
        // Splits the total seconds, e.g. 125 seconds gives 2 minutes and 5 seconds.
        nWorkMin = nWorkTimeSec / 60;
        nWorkSec = nWorkTimeSec % 60;

        nMapIndex = (data[8]&0xFF); /*地图号*/
        nTaskResult = (data[9]&0xFF); /*清扫结果*/

        nCleanMode = (data[10]& 0xFF);/*清扫模式  */
        nCRC = (data[11]&0xFF); /*数据CRC*/

        nDockerX = (data[12]&0xFF);
        nDockerX += (data[13]&0xFF)<<8; /*充电座位置X*/
        nDockerY = (data[14]&0xFF);
        nDockerY += (data[15]&0xFF)<<8; /*充电座位置Y*/

        // Dock coordinates are signed 16-bit values: 0xFFFE reads as 65534, which is above 32767,
        // so it becomes 65534 - 65536 = -2.
        if (nDockerX > 32767) {
            nDockerX = nDockerX - 65536;
        }

        if (nDockerY > 32767) {
            nDockerY = nDockerY - 65536;
        }

        // Robot coordinates get no sign conversion and stay in 0..65535.
        nRobotX = (data[16]&0xFF); //机器人位置X坐标
        nRobotX += (data[17]&0xFF) << 8;
        nRobotY = (data[18]&0xFF); //机器人位置Y坐标
        nRobotY += (data[19]&0xFF) << 8;

        // The area float is stored little-endian in bytes 20..23; reversing them suits ByteBuffer,
        // which reads big-endian by default.
        byte byFloat[] = new byte[4];
        byFloat[3] = data[20];
        byFloat[2] = data[21];
        byFloat[1] = data[22];
        byFloat[0] = data[23];
        fCleanArea = ByteBuffer.wrap(byFloat).getFloat();	/*清扫面积*/

        nYear = (data[24] & 0xFF);
        nYear += (data[25] & 0xFF) << 8;
        nMonth = (data[26] & 0xFF);
        nDay = (data[27] & 0xFF);
        nHour = (data[28] & 0xFF);
        nMin = (data[29] & 0xFF);

        // Without a 0xFF mask the offsets keep the byte's sign, so 0xFF gives -1 and the range is
        // -128..127.
        nOffsetX = data[30]; /*X偏移*/
        nOffsetY = data[31]; /*Y偏移*/
        nMaxCol = (data[32] & 0xFF);   /*X轴最大数*/
        nMaxRow = (data[33] & 0xFF);   /*Y轴最大数*/
        nPitch = (data[34] & 0xFF); /*格子尺寸*/

        nMapSN = (data[35] & 0xFF); /*扫描时的地图SN*/
        nMapSN += (data[36] & 0xFF) << 8; /*扫描时的地图SN*/
        nMapSN += (data[37] & 0xFF) << 16; /*扫描时的地图SN*/
        nMapSN += (data[38] & 0xFF) << 24; /*扫描时的地图SN*/

        sWorkDateTime = null;

    }

    /**
     * 从无参数信息构造
     */
    public RecordInfoObj() {

    }

    /**
     * 获取显示用的时间日期
     */
    public String getWorkDateTimeString() {
        // Year and month both zero means the record carries no start time, so the current time is
        // shown instead.
        if(0 == nYear && 0 == nMonth) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date currentTime = new Date();
            return simpleDateFormat.format(currentTime);
        } else {
            return String.format(Locale.ENGLISH, "%4d-%02d-%02d %02d:%02d", nYear, nMonth, nDay, nHour, nMin);
        }
    }

    /**
     * 获取保存用的时间日期
     */
    public String getSaveNameString() {
        if(0 == nYear && 0 == nMonth) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date currentTime = new Date();
            return simpleDateFormat.format(currentTime);
        } else {
            // Record times give 12 digits without seconds, while the fallback gives 14 with
            // seconds; %4d pads the year with spaces, not zeros.
            return String.format(Locale.ENGLISH, "%4d%02d%02d%02d%02d", nYear, nMonth, nDay, nHour, nMin);
        }
    }

    public int getCleanMode() {
        return nCleanMode;
    }
}
