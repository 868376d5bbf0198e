package com.dralato.hobot;

public class RecordListActivity extends HobotAppCompatActivity {
}
