/*
 * Marks a HobotTask as a remote task; stopping it and new work states do nothing here.
 */
package com.dralato.hobot;

public class Remotetask extends HobotTask{
    public Remotetask(int nRemoteTask, int nWorkState, Hobot hobot) {
        super(nRemoteTask, nWorkState, hobot);
        taskType = TaskType.Remote_Task;
    }

    @Override
    public void stopTask() {

    }

    @Override
    protected void processNewWorkState(int nWorkState) {

    }
}
