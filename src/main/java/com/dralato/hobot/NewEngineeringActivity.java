package com.dralato.hobot;

public class NewEngineeringActivity extends NiceControlModuleBaseActivity {
}
