/*
 * Replaces the parent's disconnect, no-network and timeout hooks with versions that show no
 * dialog. They only log, set flags and redraw through updateUIByDevice. On a timeout the handler
 * records which status step failed and leaves the redraw to other code.
 */
package com.dralato.hobot;

import android.util.Log;

public class NoShowDialogBaseActivity extends NiceControlModuleBaseActivity {



    @Override
    protected void showDisconnectDialog(String msg) {
        if (msg != null)
            Log.d("8888", " showDisconnectDialog" + msg);

        updateUIByDevice();
    }

    @Override
    public void showNoneNetworkAndBackMainPage() {

        Log.d("8888", " showNoneNetworkAndBackMainPage");

        // The application-wide flag is set before the redraw so updateUIByDevice and later screens
        // see the offline state.
        m_app.bNoneNetworkBack=true;
        bPhoneOnline = false;

        updateUIByDevice();
    }


    @Override
    public void doProcessJobTimeout(){
        Log.d("8888", " NiceControlModuleBaseActivity:doProcessJobTimeout");
        // A timeout during the status query or the owner check maps to its own failure state. In
        // any other view state network_state is left unchanged.
        if (   view_state == Control_View_State.Get_Device_Status ) {
            network_state = Network_State.Stat_Get_Status_Fail;

        }
        else if (view_state == Control_View_State.Check_Device_Owner) {
            network_state = Network_State.Stat_Get_Owner_Fail;
        }

    }



}
