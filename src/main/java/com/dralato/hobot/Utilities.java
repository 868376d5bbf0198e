package com.dralato.hobot;

/**
 * Small text helpers for the robot's data points.
 */
public class Utilities {

    /** Turns hex pairs (spaces allowed) into text, dropping NUL bytes. */
    public static String hexToASCII(String hex) {
        String digits = hex.replace(" ", "");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            int c = Integer.parseInt(digits.substring(i, i + 2), 16);
            if (c != 0) {
                text.append((char) c);
            }
        }
        return text.toString();
    }
}
