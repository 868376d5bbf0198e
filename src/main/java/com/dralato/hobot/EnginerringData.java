/*
 * Decodes one binary diagnostic message into plain int fields for switches, lasers, cliffs,
 * clocks, wheel encoders, motor currents, battery, temperature and signal strength. parserData
 * reads fixed offsets 4 through 87, so the array must hold at least 88 bytes or an
 * ArrayIndexOutOfBoundsException is thrown; bytes 0 to 3 are not read. Each call overwrites the
 * fields it decodes. parserData never assigns the eight motor result fields, so they stay 0.
 */
package com.dralato.hobot;

public class EnginerringData {

    int  GS1;
    int  absAngle;
    int  leftWheelEncoder;
    int  rightWheelEncoder;
    int  leftWheelCurrent;
    int  rightWheelCurrent;
    int  ntpYear;
    int  ntpMonth;
    int  ntpDay;
    int  ntpHour;
    int  ntpMinute;
    int  ntpsecond;

    int  rtcYear;
    int  rtcMonth;
    int  rtcDay;
    int  rtcHour;
    int  rtcMinute;
    int  rtcsecond;

    int   SideBrushCurrent;

    int   leftSideSwitch;
    int   leftFrontSwitch;
    int   rightFrontSwitch;
    int   rightSideSwitch;
    int   leftShortLaser;
    int   rightShortLaser;
    int   sideShortLaser;
    int   leftCliff;
    int   rightCliff;
    int   leftLongLaser;
    int   centralLongLaser;
    int   rightLongLaser;
    int   wWheelMotorRightResult;
    int   wWheelMotorLeftResult;
    int   wSideBrushMotorResult;
    int   wVacuumMotorResult;
    int   wWheelMotorUpResult;
    int   wWheelMotorDownResult;
    int   wPumpMotorResult;
    int   wSweepMotorResult;
    int   batteryLevel;
    int   BatPct;
    int   temperature;
    int   rssi;
    int   WorkHours;
    int   WorkMins;
    int   sweepCurrent;
    int   pumpCurrent;
    int   vacuumCurrent;

    /**
     * Every field is 0 until parserData runs.
     */
    EnginerringData() {}

    // little-endian 16-bit fields; wheel encoders are 32-bit
    public void parserData(byte[] bMsg) {
        // Masking each byte with 0xff keeps it unsigned. For example, bytes 0x34, 0x12 give 0x34 +
        // (0x12 << 8) = 0x1234 = 4660, so these fields range from 0 to 65535.
        leftSideSwitch = bMsg[4]&0xff;
        leftSideSwitch += (bMsg[5]&0xff)<<8;
        leftFrontSwitch = bMsg[6]&0xff;
        leftFrontSwitch += (bMsg[7]&0xff)<<8;
        rightFrontSwitch = bMsg[8]&0xff;
        rightFrontSwitch += (bMsg[9]&0xff)<<8;
        rightSideSwitch = bMsg[10]&0xff;
        rightSideSwitch += (bMsg[11]&0xff)<<8;
        leftShortLaser = bMsg[12]&0xff;
        leftShortLaser += (bMsg[13]&0xff)<<8;
        rightShortLaser = bMsg[14]&0xff;
        rightShortLaser += (bMsg[15]&0xff)<<8;
        sideShortLaser = bMsg[16]&0xff;
        sideShortLaser += (bMsg[17]&0xff)<<8;
        leftCliff = bMsg[18]&0xff;
        leftCliff += (bMsg[19]&0xff)<<8;
        rightCliff = bMsg[20]&0xff;
        rightCliff += (bMsg[21]&0xff)<<8;
        leftLongLaser = bMsg[22]&0xff;
        leftLongLaser += (bMsg[23]&0xff)<<8;
        centralLongLaser = bMsg[24]&0xff;
        centralLongLaser += (bMsg[25]&0xff)<<8;
        rightLongLaser = bMsg[26]&0xff;
        rightLongLaser += (bMsg[27] &0xff)<<8;
        rtcYear = bMsg[28]&0xff;
        rtcYear += (bMsg[29]&0xff)<<8;
        rtcMonth= bMsg[30] &0xff;
        rtcMonth += (bMsg[31]&0xff)<<8;
        rtcDay = bMsg[32]&0xff;
        rtcDay += (bMsg[33]&0xff)<<8;
        rtcHour = bMsg[34]&0xff;
        rtcHour += (bMsg[35]&0xff)<<8;
        rtcMinute = bMsg[36]&0xff;
        rtcMinute += (bMsg[37]&0xff)<<8;
        rtcsecond = bMsg[38]&0xff;
        rtcsecond += (bMsg[39]&0xff)<<8;
        ntpYear = bMsg[40]&0xff;
        ntpYear += (bMsg[41]&0xff)<<8;
        ntpMonth = bMsg[42]&0xff;
        ntpMonth += (bMsg[43]&0xff)<<8;
        ntpDay = bMsg[44]&0xff;
        ntpDay += (bMsg[45]&0xff)<<8;
        ntpHour = bMsg[46]&0xff;
        ntpHour += (bMsg[47]&0xff)<<8;
        ntpMinute = bMsg[48]&0xff;
        ntpMinute += (bMsg[49]&0xff)<<8;
        ntpsecond = bMsg[50]&0xff;
        ntpsecond += (bMsg[51]&0xff)<<8;

        // The lower three bytes are masked but the top byte is not, so sign extension yields a
        // signed count: bytes FF FF FF FF give 255 + 65280 + 16711680 − 16777216 = −1.
        leftWheelEncoder = bMsg[52]&0xff;
        leftWheelEncoder += (bMsg[53]&0xff)<<8;
        leftWheelEncoder += (bMsg[54]&0xff)<<16;
        leftWheelEncoder += (bMsg[55])<<24;

        rightWheelEncoder = bMsg[56]&0xff;
        rightWheelEncoder += (bMsg[57]&0xff)<<8;
        rightWheelEncoder += (bMsg[58]&0xff)<<16;
        rightWheelEncoder += bMsg[59]<<24;

        // The high byte is left unmasked, so the value is signed: bytes 0x10, 0xFF give 16 + (−1
        // << 8) = −240, within −32768 to 32767. absAngle, batteryLevel and the four currents at
        // the end are decoded the same way.
        leftWheelCurrent = bMsg[60]&0xff;
        leftWheelCurrent += bMsg[61]<<8;
        rightWheelCurrent = bMsg[62]&0xff;
        rightWheelCurrent += bMsg[63]<<8;

        // GS1 masks both bytes, so unlike absAngle it stays unsigned.
        GS1 = bMsg[64]&0xff;
        GS1 += (bMsg[65]&0xff)<<8;
        absAngle = bMsg[66]&0xff;
        absAngle += bMsg[67]<<8;

        batteryLevel = bMsg[68]&0xff;
        batteryLevel += bMsg[69]<<8;

        // BatPct through WorkMins mask both bytes and range from 0 to 65535.
        BatPct= bMsg[70]&0xff;
        BatPct += (bMsg[71]&0xff)<<8;

        temperature = bMsg[72]&0xff;
        temperature += (bMsg[73]&0xff)<<8;

        rssi = bMsg[74]&0xff;
        rssi += (bMsg[75]&0xff)<<8;

        WorkHours = bMsg[76]&0xff;
        WorkHours += (bMsg[77]&0xff)<<8;

        WorkMins = bMsg[78]&0xff;
        WorkMins += (bMsg[79]&0xff)<<8;

        sweepCurrent = bMsg[80]&0xff;
        sweepCurrent += bMsg[81]<<8;

        SideBrushCurrent = bMsg[82]&0xff;
        SideBrushCurrent += bMsg[83]<<8;

        pumpCurrent= bMsg[84]&0xff;
        pumpCurrent += bMsg[85]<<8;

        vacuumCurrent= bMsg[86]&0xff;
        vacuumCurrent += bMsg[87]<<8;

    }

}
