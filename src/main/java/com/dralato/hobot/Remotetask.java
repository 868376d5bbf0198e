package com.dralato.hobot;

/**
 * Remote-control task type. Stopping it and work-state changes do nothing.
 */
public class Remotetask extends HobotTask{
    public Remotetask(int taskId, int taskFrom, Hobot hobot) {
        super(taskId, taskFrom, hobot);
        taskType = TaskType.Remote_Task;
    }

    @Override
    public void stopTask() {

    }

    @Override
    protected void processNewWorkState(int nWorkState) {

    }
}
