/*
 * Marks a task as Home_Task so isHomeTask returns true; its work-state hook and stopTask do
 * nothing.
 */
package com.dralato.hobot;

public class HomeTask extends HobotTask {
    public HomeTask(int nRemoteTask, int nWorkState, Hobot hobot)
    {
        super(nRemoteTask, nWorkState, hobot);
        taskType = TaskType.Home_Task;
    }

    @Override
    protected void processNewWorkState(int nWorkState)
    {

    }

    @Override
    public void stopTask()
    {

    }

}
