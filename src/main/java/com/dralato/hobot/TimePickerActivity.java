package com.dralato.hobot;

public class TimePickerActivity extends HobotAppCompatActivity {
}
