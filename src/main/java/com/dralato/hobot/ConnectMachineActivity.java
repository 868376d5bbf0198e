package com.dralato.hobot;

public class ConnectMachineActivity extends HobotConfigModuleBaseActivity {
}
