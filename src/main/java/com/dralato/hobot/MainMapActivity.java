package com.dralato.hobot;

public class MainMapActivity extends NoShowDialogBaseActivity {
    public enum handler_key {
        UPDATE_VIEW,
    }
}
