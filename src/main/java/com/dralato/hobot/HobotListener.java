/*
 * Callback base class whose five hooks, for next task, saving, view refresh and showing or hiding
 * progress, all do nothing until overridden.
 */
package com.dralato.hobot;

public class HobotListener {
    public void hobotReadyForNextTask()
    {

    };

    public void hobotReadyForSave()
    {

    };

    public void hobotUpdateView()
    {

    };

    public void showProgress(String title, int nTimeout)
    {

    };

    public void hideProgress()
    {

    };

}
