/*
 * Base type for a robot task: it stores the remote task code it was created with, the latest work
 * state and the Hobot it drives. updateWorkState records the new state and then calls
 * processNewWorkState, which subclasses override; stopTask and hobotReadyForNextTask are likewise
 * empty hooks. Tasks are classed two ways: the parallel scan, spot and auto clean checks compare
 * the int code, while the scan, home, remote and coast checks compare the taskType enum set by a
 * subclass constructor.
 */
package com.dralato.hobot;

public class HobotTask {
    public enum TaskType {
        NONE_TASK,
        Auto_Scan_Task,
        Coast_Scan_Task,
        Home_Task, Remote_Task}

    Hobot mHobot;
    protected static final int WORK_STATE_ALIGNING = 0;
    protected static final int WORK_STATE_SCANNING = 1;         	//扫描
    protected static final int WORK_STATE_COASTING = 2;         	//沿边漫游
    protected static final int WORK_STATE_SPOTING = 3;          	//定点清扫
    protected static final int WORK_STATE_HOMING = 4;            //回归充电座
    protected static final int WORK_STATE_DOCKED =5;             //正在充电
    protected static final int WORK_STATE_PAUSE = 6;             //暂停
    protected static final int WORK_STATE_STOP = 7;             //停止
    protected static final int WORK_STATE_REMOTING = 8;             //远程遥控

    /**
     * Remote task codes compared against mRemoteTask; they are separate from the WORK_STATE
     * values, which describe what the robot is doing.
     */
    final protected int TASK_NONE = -1;

    final protected int TASK_AUTOCLEAN = 0;

    final protected int TASK_SCAN = 1;

    final protected int TASK_COAST = 2;

    final protected int TASK_SPOT = 3;

    final protected int TASK_HOME = 4;

    final protected int TASK_FORWARD = 5;

    final protected int TASK_BACKWARD = 6;

    final protected int TASK_LEFT = 7;

    final protected int TASK_RIGHT = 8;

    final protected int TASK_PAUSE = 9;

    final protected int TASK_STOP = 10;


    int mRemoteTask;

    int mWorkState;
    /**
     * Stays NONE_TASK unless a subclass constructor assigns it, so isScanTask, isHomeTask,
     * isRemoteTask and isCoastTask are all false on a plain HobotTask.
     */
    TaskType taskType = TaskType.NONE_TASK;

    public HobotTask(int nRemoteTask, int nWorkState, Hobot hobot)
    {
        mRemoteTask = nRemoteTask;
        mWorkState = nWorkState;
        mHobot = hobot;
    }

    public void updateWorkState(int nWorkState)
    {
        // The field is set before the hook runs, so an override sees the new state both in its
        // argument and in mWorkState.
        mWorkState = nWorkState;
        processNewWorkState(nWorkState);
    }

    protected void processNewWorkState(int nWorkState)
    {

    }

    public boolean isParallelScanTask()
    {
        if (mRemoteTask == TASK_SCAN)
            return true;
        else
            return false;
    }

    public boolean isSpotTask()
    {
        if (mRemoteTask == TASK_SPOT)
            return true;
        else
            return false;
    }

    public boolean isAutoScanTask()
    {
        if (mRemoteTask == TASK_AUTOCLEAN)
            return true;
        else
            return false;
    }

    public boolean isScanTask() {
        return (taskType == TaskType.Auto_Scan_Task);
    }

    public boolean isHomeTask() {
        return (taskType == TaskType.Home_Task);
    }

    public boolean isRemoteTask() {
        return (taskType == TaskType.Remote_Task);
    }

    public boolean isCoastTask() { return (taskType == TaskType.Coast_Scan_Task);}

    public boolean isPause() {
        return (mWorkState == WORK_STATE_PAUSE);
    }
    public void stopTask()
    {

    }

    public void hobotReadyForNextTask()
    {

    }
}
