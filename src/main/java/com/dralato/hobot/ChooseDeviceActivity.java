package com.dralato.hobot;

public class ChooseDeviceActivity extends HobotConfigModuleBaseActivity {
}
