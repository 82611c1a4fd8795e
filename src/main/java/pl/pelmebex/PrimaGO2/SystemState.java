/*
 * Keeps one in-memory snapshot of a device: a hardware id, states for four partitions plus a
 * combined state, alarm and fault flags, sixteen named on/off outputs, partition names, a push
 * mask and version fields. A partition counts as active whenever its state is not SA_ERROR. That
 * test drives the combined state, the mapping from a position index to a partition or a state, and
 * the list of partition names. Every setter of a partition state recomputes the combined state at
 * once. init resets everything but takes partition names from the current defaults, so names given
 * to setDefaultPartNames take effect on the next init.
 */
package pl.pelmebex.PrimaGO2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemState {
    /**
     * Log tag shared by every Log.v call in this class.
     */
    public static final String TAG = "sysstate";
    /**
     * Zero means no hardware id yet; ready() reports true for any nonzero value.
     */
    private int hwId;
    /**
     * Per-partition states; SA_ERROR marks a partition as inactive for isActivePartition.
     */
    private SA_TYPE state1;
    private SA_TYPE state2;
    private SA_TYPE state3;
    private SA_TYPE state4;
    /**
     * Derived value: the shared state of the active partitions, or a marker when they disagree
     * (SA_DIFF via updateStateAll, SA_ERROR via setStateInt).
     */
    private SA_TYPE stateAll;
    /**
     * Alarm flags are public, so callers can set them directly; when one is set, getAlarmState
     * reports SA_ALARM in place of the stored state.
     */
    public boolean alarm1;
    public boolean alarm2;
    public boolean alarm3;
    public boolean alarm4;
    public boolean alarmAll;
    public boolean fault1;
    public boolean fault2;
    public boolean fault3;
    public boolean fault4;

    /**
     * Output flags start false and are reset to false by init.
     */
    private boolean out1;
    private boolean out2;
    private boolean out3;
    private boolean out4;
    private boolean out5;
    private boolean out6;
    private boolean out7;
    private boolean out8;
    private boolean out9;
    private boolean out10;
    private boolean out11;
    private boolean out12;
    private boolean out13;
    private boolean out14;
    private boolean out15;
    private boolean out16;

    /**
     * Output display names; empty until a setOutNameN call, and init clears them again.
     */
    private String outName1;
    private String outName2;
    private String outName3;
    private String outName4;
    private String outName5;
    private String outName6;
    private String outName7;
    private String outName8;
    private String outName9;
    private String outName10;
    private String outName11;
    private String outName12;
    private String outName13;
    private String outName14;
    private String outName15;
    private String outName16;

    /**
     * validPartNameN turns true once setPartNameN runs; while it is false, getPartNameN returns
     * null and getActivePartNamesList uses the default name.
     */
    private boolean validPartName1;
    private boolean validPartName2;
    private boolean validPartName3;
    private boolean validPartName4;
    private String partName1;
    private String partName2;
    private String partName3;
    private String partName4;
    /**
     * Fallback names: init copies defaultPartName1..4 into partName1..4, and defaultPartAll heads
     * the name list when two or more partitions are active.
     */
    private String defaultPartAll;
    private String defaultPartName1;
    private String defaultPartName2;
    private String defaultPartName3;
    private String defaultPartName4;
    /**
     * Stored as given; no bits are interpreted in this class.
     */
    private int pushMask;
    /**
     * Version fields are public and are reset to empty or zero by init.
     */
    public String versionString;
    public int varId;
    public int distr;

    /**
     * Starts with every partition at SA_ERROR, so no partition is active,
     * getNumberOfActivePartitions is 0, and ready() is false until a nonzero hwId is set.
     * Partition names start as literals here, while init copies them from the default-name fields.
     */
    SystemState() {

        hwId = 0;
        state1 = SA_TYPE.SA_ERROR;
        state2 = SA_TYPE.SA_ERROR;
        state3 = SA_TYPE.SA_ERROR;
        state4 = SA_TYPE.SA_ERROR;
        stateAll = SA_TYPE.SA_ERROR;
        alarm1 = false;
        alarm2 = false;
        alarm3 = false;
        alarm4 = false;
        alarmAll = false;

        fault1 = false;
        fault2 = false;
        fault3 = false;
        fault4 = false;

        out1 = false;
        out2 = false;
        out3 = false;
        out4 = false;
        out5 = false;
        out6 = false;
        out7 = false;
        out8 = false;
        out9 = false;
        out10 = false;
        out11 = false;
        out12 = false;
        out13 = false;
        out14 = false;
        out15 = false;
        out16 = false;

        outName1 = "";
        outName2 = "";
        outName3 = "";
        outName4 = "";
        outName5 = "";
        outName6 = "";
        outName7 = "";
        outName8 = "";
        outName9 = "";
        outName10 = "";
        outName11 = "";
        outName12 = "";
        outName13 = "";
        outName14 = "";
        outName15 = "";
        outName16 = "";

        validPartName1 = false;
        validPartName2 = false;
        validPartName3 = false;
        validPartName4 = false;
        partName1 = "1";
        partName2 = "2";
        partName3 = "3";
        partName4 = "4";
        defaultPartAll = "All";
        defaultPartName1 = "1";
        defaultPartName2 = "2";
        defaultPartName3 = "3";
        defaultPartName4 = "4";
        pushMask  = 0;
        versionString = "";
        distr=0;
        varId=0;
    }

    /**
     * stateAll takes the state that all active partitions share, otherwise SA_DIFF. With no
     * active partition it becomes SA_ERROR.
     */
    private void updateStateAll(){
        // Example: partitions 1 and 3 active with states A and A give A; A and B give SA_DIFF. An
        // empty list counts as equal, so firstActiveState falls through to state4, which is then
        // SA_ERROR.
        if (areAllActivePartitionStatesEqual() == true) stateAll = firstActiveState(); else stateAll = SA_TYPE.SA_DIFF;
    }

    /**
     * The state of the first active partition, or SA_ERROR when none is active.
     */
    private SA_TYPE firstActiveState() {
        // Partitions 1 to 3 are checked in order. state4 is returned without a check: when 1 to 3
        // are inactive, state4 is either active or itself SA_ERROR.
        if (isActivePartition(PARTITIONS.PARTITION_1)) return state1;
        if (isActivePartition(PARTITIONS.PARTITION_2)) return state2;
        if (isActivePartition(PARTITIONS.PARTITION_3)) return state3;
        return state4;
    }

    /**
     * Same as getState, except that an unlisted value such as PARTITION_INVALID yields SA_UNKNOWN
     * rather than SA_ERROR.
     */
    public SA_TYPE getCurrentPartState(PARTITIONS part) {
        switch (part) {
            case PARTITION_ALL: return stateAll;
            case PARTITION_1: return state1;
            case PARTITION_2: return state2;
            case PARTITION_3: return state3;
            case PARTITION_4: return state4;
            default: return SA_TYPE.SA_UNKNOWN;
        }
    }


    public void setHwId(int hwId) { this.hwId = hwId; }
    public int getHwId() { return this.hwId; }

    /**
     * Stored and returned unchanged; init resets it to 0.
     */
    public void setPushMask(int pushMask) { this.pushMask = pushMask; }
    public int getPushMask() { return this.pushMask; }

    /**
     * Maps a raw number to SA_TYPE by ordinal, so 0 becomes the first SA_TYPE constant.
     */
    public void setStateXInt(PARTITIONS partition, int newState) {
        SA_TYPE convStateType = SA_TYPE.SA_ERROR;
        try {
            // A negative or too large value throws here. The trace is printed and the method
            // returns with no state and no stateAll changed.
            convStateType = SA_TYPE.values()[newState];
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        switch (partition) {
            case PARTITION_1: state1 = convStateType; break;
            case PARTITION_2:state2 = convStateType; break;
            case PARTITION_3:state3 = convStateType; break;
            case PARTITION_4:state4 = convStateType; break;
            // PARTITION_ALL writes the same state into all four partitions.
            case PARTITION_ALL: {
                state1 = convStateType;
                state2 = convStateType;
                state3 = convStateType;
                state4 = convStateType;
                break;
            }
            // Any other value, such as PARTITION_INVALID, writes nothing, but stateAll is still
            // recomputed below.
            default: break;
        }
        // Recomputed after every branch so that stateAll matches the four states.
        updateStateAll();
    }

    /**
     * Each single-partition setter recomputes stateAll. Assigning SA_ERROR makes that partition
     * inactive and drops it from the combined state.
     */
    public void setState1(SA_TYPE newState) {
        this.state1 = newState;
        updateStateAll();
    }

    public void setState2(SA_TYPE newState) {
        this.state2 = newState;
        updateStateAll();
    }

    public void setState3(SA_TYPE newState) {
        this.state3 = newState;
        updateStateAll();
    }

    public void setState4(SA_TYPE newState) {
        this.state4 = newState;
        updateStateAll();
    }

    public void setOutState1(boolean newState) {
        // Only output 1 logs its new value; the other output setters assign without logging.
        Log.v(TAG, String.format("OutState= %s" , (newState ? "true":"false")));
        this.out1 = newState;
    }

    public void setOutState2(boolean newState) { this.out2 = newState; }

    public void setOutState3(boolean newState) { this.out3 = newState; }

    public void setOutState4(boolean newState) { this.out4 = newState; }

    public void setOutState5(boolean newState) { this.out5 = newState; }

    public void setOutState6(boolean newState) { this.out6 = newState; }

    public void setOutState7(boolean newState) { this.out7 = newState; }

    public void setOutState8(boolean newState) { this.out8 = newState; }

    public void setOutState9(boolean newState) { this.out9 = newState; }

    public void setOutState10(boolean newState) { this.out10 = newState; }

    public void setOutState11(boolean newState) { this.out11 = newState; }

    public void setOutState12(boolean newState) { this.out12 = newState; }

    public void setOutState13(boolean newState) { this.out13 = newState; }

    public void setOutState14(boolean newState) { this.out14 = newState; }

    public void setOutState15(boolean newState) { this.out15 = newState; }

    public void setOutState16(boolean newState) { this.out16 = newState; }

    /**
     * Marks the name valid even if newName is null or empty, so getPartName1 then returns that
     * value instead of null.
     */
    public void setPartName1(String newName) {
        this.partName1 = newName;
        this.validPartName1 = true;
    }

    public void setPartName2(String newName) {
        this.partName2 = newName;
        this.validPartName2 = true;
    }

    public void setPartName3(String newName) {
        this.partName3 = newName;
        this.validPartName3 = true;
    }

    public void setPartName4(String newName) {
        this.partName4 = newName;
        this.validPartName4 = true;
    }

    /**
     * Output names have no validity flag; the getters return whatever was last set, or the empty
     * string.
     */
    public void setOutName1(String newName) {
        this.outName1 = newName;
    }

    public void setOutName2(String newName) {
        this.outName2 = newName;
    }

    public void setOutName3(String newName) {
        this.outName3 = newName;
    }

    public void setOutName4(String newName) {
        this.outName4 = newName;
    }

    public void setOutName5(String newName) {
        this.outName5 = newName;
    }

    public void setOutName6(String newName) {
        this.outName6 = newName;
    }

    public void setOutName7(String newName) {
        this.outName7 = newName;
    }

    public void setOutName8(String newName) {
        this.outName8 = newName;
    }

    public void setOutName9(String newName) {
        this.outName9 = newName;
    }

    public void setOutName10(String newName) {
        this.outName10 = newName;
    }

    public void setOutName11(String newName) {
        this.outName11 = newName;
    }

    public void setOutName12(String newName) {
        this.outName12 = newName;
    }

    public void setOutName13(String newName) {
        this.outName13 = newName;
    }

    public void setOutName14(String newName) {
        this.outName14 = newName;
    }

    public void setOutName15(String newName) {
        this.outName15 = newName;
    }

    public void setOutName16(String newName) {
        this.outName16 = newName;
    }


    /**
     * Replaces only the fallback names. Custom names already set stay in use, and partName1..4
     * pick up the new defaults on the next init.
     */
    public void setDefaultPartNames(String newPartNameAll, String newPartName1, String newPartName2, String newPartName3, String newPartName4) {
        this.defaultPartAll = newPartNameAll;
        this.defaultPartName1 = newPartName1;
        this.defaultPartName2 = newPartName2;
        this.defaultPartName3 = newPartName3;
        this.defaultPartName4 = newPartName4;
    }


    /**
     * Returns null until setPartName1 has run since construction or the last init, even though
     * partName1 holds the default text in the meantime.
     */
    public String getPartName1() {
        if (this.validPartName1) return partName1; else return null;
    }
    public String getPartName2() {
        if (this.validPartName2) return partName2; else return null;
    }
    public String getPartName3() {
        if (this.validPartName3) return partName3; else return null;
    }
    public String getPartName4() {
        if (this.validPartName4) return partName4; else return null;
    }


    public boolean getOutState1() { return out1; }
    public boolean getOutState2() { return out2; }
    public boolean getOutState3() { return out3; }
    public boolean getOutState4() { return out4; }
    public boolean getOutState5() { return out5; }
    public boolean getOutState6() { return out6; }
    public boolean getOutState7() { return out7; }
    public boolean getOutState8() { return out8; }
    public boolean getOutState9() { return out9; }
    public boolean getOutState10() { return out10; }
    public boolean getOutState11() { return out11; }
    public boolean getOutState12() { return out12; }
    public boolean getOutState13() { return out13; }
    public boolean getOutState14() { return out14; }
    public boolean getOutState15() { return out15; }
    public boolean getOutState16() { return out16; }

    public String getOutName1() { return outName1; }
    public String getOutName2() { return outName2; }
    public String getOutName3() { return outName3; }
    public String getOutName4() { return outName4; }
    public String getOutName5() { return outName5; }
    public String getOutName6() { return outName6; }
    public String getOutName7() { return outName7; }
    public String getOutName8() { return outName8; }
    public String getOutName9() { return outName9; }
    public String getOutName10() { return outName10; }
    public String getOutName11() { return outName11; }
    public String getOutName12() { return outName12; }
    public String getOutName13() { return outName13; }
    public String getOutName14() { return outName14; }
    public String getOutName15() { return outName15; }
    public String getOutName16() { return outName16; }

    /**
     * Resets to the constructor's values with one difference: partition names are copied from
     * defaultPartName1..4, so names given to setDefaultPartNames survive the reset, while custom
     * names are discarded.
     */
    public void init() {
        this.hwId = 0;
        this.state1 = SA_TYPE.SA_ERROR;
        this.state2 = SA_TYPE.SA_ERROR;
        this.state3 = SA_TYPE.SA_ERROR;
        this.state4 = SA_TYPE.SA_ERROR;
        this.stateAll = SA_TYPE.SA_ERROR;
        this.alarm1 = false;
        this.alarm2 = false;
        this.alarm3 = false;
        this.alarm4 = false;
        this.alarmAll = false;

        this.fault1 = false;
        this.fault2 = false;
        this.fault3 = false;
        this.fault4 = false;

        this.out1 = false;
        this.out2 = false;
        this.out3 = false;
        this.out4 = false;
        this.out5 = false;
        this.out6 = false;
        this.out7 = false;
        this.out8 = false;
        this.out9 = false;
        this.out10 = false;
        this.out11 = false;
        this.out12 = false;
        this.out13 = false;
        this.out14 = false;
        this.out15 = false;
        this.out16 = false;

        this.outName1 = "";
        this.outName2 = "";
        this.outName3 = "";
        this.outName4 = "";
        this.outName5 = "";
        this.outName6 = "";
        this.outName7 = "";
        this.outName8 = "";
        this.outName9 = "";
        this.outName10 = "";
        this.outName11 = "";
        this.outName12 = "";
        this.outName13 = "";
        this.outName14 = "";
        this.outName15 = "";
        this.outName16 = "";

        this.validPartName1 = false;
        this.validPartName2 = false;
        this.validPartName3 = false;
        this.validPartName4 = false;
        // Copies the current defaults; the validity flags stay false, so getPartNameN still
        // returns null afterwards.
        this.partName1 = this.defaultPartName1;
        this.partName2 = this.defaultPartName2;
        this.partName3 = this.defaultPartName3;
        this.partName4 = this.defaultPartName4;

        this.pushMask = 0;

        this.versionString = "";
        this.distr =0;
        this.varId = 0;
    }


    /**
     * Collects the states of the active partitions in order 1 to 4 and compares each one to the
     * first. Zero or one entry always gives true. Example: states X, SA_ERROR, X, Y build the list
     * [X, X, Y]; Y differs from X, so the result is false.
     */
    private boolean areAllActivePartitionStatesEqual() {

        int i;
        List<SA_TYPE> list = new ArrayList<SA_TYPE>();

        if (isActivePartition(PARTITIONS.PARTITION_1)) list.add(state1);
        if (isActivePartition(PARTITIONS.PARTITION_2)) list.add(state2);
        if (isActivePartition(PARTITIONS.PARTITION_3)) list.add(state3);
        if (isActivePartition(PARTITIONS.PARTITION_4)) list.add(state4);

        for (i = 0; i < list.size(); i++) {
            // Enum constants are compared by identity, which is exact for enums; the i = 0 pass
            // compares the first entry with itself.
            if (list.get(0) != list.get(i)) {
                return false;
            }
        }
        return true;
    }


    /**
     * True for any nonzero hwId, including negative values.
     */
    public boolean ready() {
        if (hwId != 0) return true; else return false;
    }

    /**
     * Unlike setStateXInt, this has no PARTITION_ALL case and prints nothing on failure. When the
     * active states disagree, it sets stateAll to SA_ERROR rather than SA_DIFF.
     */
    public void setStateInt(PARTITIONS part, int newState) {

        try {
            switch (part) {
                // values()[newState] is evaluated before the assignment. An out-of-range number
                // therefore throws and leaves every state, including stateAll, unchanged.
                case PARTITION_1: state1 = SA_TYPE.values()[newState]; break;
                case PARTITION_2:state2 = SA_TYPE.values()[newState]; break;
                case PARTITION_3:state3 = SA_TYPE.values()[newState]; break;
                case PARTITION_4:state4 = SA_TYPE.values()[newState]; break;
            }

            if (areAllActivePartitionStatesEqual() == true) stateAll = firstActiveState(); else stateAll = SA_TYPE.SA_ERROR;
        } catch (Exception e) {
            // out-of-range state values are ignored
        }
    }

    /**
     * Unlisted values such as PARTITION_INVALID give SA_ERROR.
     */
    public SA_TYPE getState(PARTITIONS part) {
        switch (part) {
            case PARTITION_1: return state1;
            case PARTITION_2: return state2;
            case PARTITION_3: return state3;
            case PARTITION_4: return state4;
            case PARTITION_ALL: return stateAll;
            default: return SA_TYPE.SA_ERROR;
        }
    }

    /**
     * A set alarm flag overrides the stored state: with alarm2 true, PARTITION_2 yields SA_ALARM
     * whatever state2 holds. PARTITION_ALL checks alarmAll and stateAll.
     */
    public SA_TYPE getAlarmState(PARTITIONS part) {
        Log.v(TAG, GlobalDef.At());
        switch (part) {
            case PARTITION_1: if (this.alarm1 == true) return SA_TYPE.SA_ALARM; else return state1;
            case PARTITION_2: if (this.alarm2 == true) return SA_TYPE.SA_ALARM; else return state2;
            case PARTITION_3: if (this.alarm3 == true) return SA_TYPE.SA_ALARM; else return state3;
            case PARTITION_4: if (this.alarm4 == true) return SA_TYPE.SA_ALARM; else return state4;
            case PARTITION_ALL: if (this.alarmAll == true) return SA_TYPE.SA_ALARM; else return stateAll;
            default: return SA_TYPE.SA_ERROR;
        }
    }

    /**
     * Reports only the raw alarm flag for the partition and ignores its state; unlisted partitions
     * give false.
     */
    public boolean getAlarmStateBoolean(PARTITIONS part) {
        Log.v(TAG, GlobalDef.At());
        switch (part) {
            case PARTITION_1:
                if (this.alarm1)
                    return true;
                else return false;
            case PARTITION_2:
                if (this.alarm2)
                    return true;
                else return false;
            case PARTITION_3:
                if (this.alarm3)
                    return true;
                else return false;
            case PARTITION_4:
                if (this.alarm4)
                    return true;
                else return false;
            case PARTITION_ALL:
                if (this.alarmAll)
                    return true;
                else return false;
            default:
                return false;
        }
    }
    /**
     * Only PARTITION_1..4 can be active; PARTITION_ALL and any other value always give false.
     */
    public boolean isActivePartition(PARTITIONS seekPart) {
        if ((seekPart == PARTITIONS.PARTITION_1) && (state1 != SA_TYPE.SA_ERROR)) return true;
        if ((seekPart == PARTITIONS.PARTITION_2) && (state2 != SA_TYPE.SA_ERROR)) return true;
        if ((seekPart == PARTITIONS.PARTITION_3) && (state3 != SA_TYPE.SA_ERROR)) return true;
        if ((seekPart == PARTITIONS.PARTITION_4) && (state4 != SA_TYPE.SA_ERROR)) return true;

        return false;
    }

    /**
     * Counts the partitions among 1 to 4 whose state is not SA_ERROR, so the result is 0 to 4.
     */
    public int getNumberOfActivePartitions() {
        Log.v(TAG, GlobalDef.At());
        int n = 0;

        if (isActivePartition(PARTITIONS.PARTITION_1)) n += 1;
        if (isActivePartition(PARTITIONS.PARTITION_2)) n = n + 1;
        if (isActivePartition(PARTITIONS.PARTITION_3)) n = n + 1;
        if (isActivePartition(PARTITIONS.PARTITION_4)) n = n + 1;

        return n;
    }

    /**
     * Maps a position index to a partition. Position 0 is the combined entry when two or more
     * partitions are active; otherwise it is the one active partition. Positions 1 and up pick the
     * Nth active partition in order 1 to 4. Example: with only 1 and 3 active, position 0 gives
     * PARTITION_ALL, 1 gives PARTITION_1, 2 gives PARTITION_3, and 3 finds nothing and falls back
     * to PARTITION_1.
     */
    public PARTITIONS calcCurrentPartition(int position) {
        Log.v(TAG, GlobalDef.At());
        int previousPartitionCounter = 0;
        PARTITIONS currentPartition;

        int n = this.getNumberOfActivePartitions();

        if (position == 0) {                      /* Number of active partitons > 1 ? */

            if (n >= 2) {
                return PARTITIONS.PARTITION_ALL;
            } else {
                // With at most one active partition, these checks find that one. The order 2, 3,
                // 4, 1 only matters when none is active: then all checks fail and the fallback
                // below returns PARTITION_1.
                if (this.state2 != SA_TYPE.SA_ERROR) return PARTITIONS.PARTITION_2;
                if (this.state3 != SA_TYPE.SA_ERROR) return PARTITIONS.PARTITION_3;
                if (this.state4 != SA_TYPE.SA_ERROR) return PARTITIONS.PARTITION_4;
                if (this.state1 != SA_TYPE.SA_ERROR) return PARTITIONS.PARTITION_1;
            }

        } else {
            // Walks the ordinals from PARTITION_1 to PARTITION_4, so those four constants must
            // stay consecutive in PARTITIONS. The counter is incremented, before the comparison,
            // only for active partitions.
            for (int i = PARTITIONS.PARTITION_1.ordinal(); i <= PARTITIONS.PARTITION_4.ordinal(); i++) {
                currentPartition = PARTITIONS.values()[i];
                if (isActivePartition(currentPartition) == true) {
                    if (position == ++previousPartitionCounter) {
                        return currentPartition;
                    }
                }
            }
        }
        // Reached for position 0 with no active partition, for a position above the active count,
        // or for a negative position.
        return PARTITIONS.PARTITION_1;
    }

    /**
     * Uses the same position mapping as calcCurrentPartition but returns a state. At position 0
     * with two or more active partitions it returns stateAll without the alarmAll override. On
     * every other path, the matching alarm flag turns the result into SA_ALARM.
     */
    public SA_TYPE calcPartitionState(int position) {
        Log.v(TAG, GlobalDef.At());
        int previousPartitionCounter = 0;

        int n = this.getNumberOfActivePartitions();
        if (position == 0) {                      /* Number of active partitons > 1 ? */
            if (n >= 2) {
                return this.getState(PARTITIONS.PARTITION_ALL);
            } else {
                if (this.state2 != SA_TYPE.SA_ERROR) {
                    if (this.alarm2 == true) return SA_TYPE.SA_ALARM; else return this.state2;
                }
                if (this.state3 != SA_TYPE.SA_ERROR) {
                    if (this.alarm3 == true) return SA_TYPE.SA_ALARM; else return this.state3;
                }
                if (this.state4 != SA_TYPE.SA_ERROR) {
                    if (this.alarm4 == true) return SA_TYPE.SA_ALARM; else return this.state4;
                }
                // Reached when partitions 2 to 4 are inactive; with no active partition this
                // returns SA_ERROR unless alarm1 is set.
                if (this.alarm1 == true) return SA_TYPE.SA_ALARM; else return this.state1;
            }
        } else {
            for (int i = PARTITIONS.PARTITION_1.ordinal(); i <= PARTITIONS.PARTITION_4.ordinal(); i++) {
                PARTITIONS selectPartition = PARTITIONS.values()[i];
                if (this.isActivePartition(selectPartition) == true) {
                    if (position == ++previousPartitionCounter) {
                        return getAlarmState(selectPartition);
                    }
                }
            }
        }
        // Fallback for positions with no matching active partition, mirroring the PARTITION_1
        // default in calcCurrentPartition.
        return getAlarmState(PARTITIONS.PARTITION_1);
    }

    /**
     * Converts an ordinal to the enum; a negative or too large value is caught and mapped to
     * PARTITION_INVALID instead of throwing.
     */
    public PARTITIONS convInt2PARTITIONS(int value) {
        try {
            return  PARTITIONS.values()[value];
        } catch (Exception e) {
            return PARTITIONS.PARTITION_INVALID;
        }
    }

    /**
     * Inverse of convInt2PARTITIONS for valid constants; a null argument throws
     * NullPointerException.
     */
    public int convPARTITIONS2Int(PARTITIONS value) {
        return value.ordinal();
    }

    /**
     * Builds display names whose indexes line up with the positions used by calcCurrentPartition
     * and calcPartitionState. Index 0 is defaultPartAll when two or more partitions are active;
     * otherwise it is the name of the single active partition. Example: with 1 and 3 active and
     * only partition 3 renamed, the list is defaultPartAll, defaultPartName1, partName3. With no
     * active partition the list is empty.
     */
    List<String> getActivePartNamesList(){
        Log.v(TAG, GlobalDef.At());

        List <String> currentPartsList = new ArrayList<String>();
        int n = this.getNumberOfActivePartitions();
        if (n > 1 ) {
            Log.v(TAG, GlobalDef.At());
            currentPartsList.add(this.defaultPartAll);
        }
        if (n == 0) {
            Log.v(TAG, "list empty...");
        }

        // Each active partition adds its custom name when its validity flag is set, otherwise its
        // default name. The 1 to 4 order matches the one the position mapping uses.
        if (this.isActivePartition(PARTITIONS.PARTITION_1)) {
            if (this.validPartName1) {
                currentPartsList.add(this.partName1);
            } else {
                Log.v(TAG, GlobalDef.At());
                currentPartsList.add(this.defaultPartName1);
            }
        }
        if (this.isActivePartition(PARTITIONS.PARTITION_2)){
            if (this.validPartName2) {
                currentPartsList.add(this.partName2);
            } else {
                Log.v(TAG, GlobalDef.At());
                currentPartsList.add(this.defaultPartName2);
            }
        }
        if (this.isActivePartition(PARTITIONS.PARTITION_3)){
            if (this.validPartName3) {
                currentPartsList.add(this.partName3);
        } else {
            Log.v(TAG, GlobalDef.At());
                currentPartsList.add(this.defaultPartName3);
            }
        }
        if (this.isActivePartition(PARTITIONS.PARTITION_4)){
            if (this.validPartName4) {
                currentPartsList.add(this.partName4);
            }
            else {
                Log.v(TAG, GlobalDef.At());
                currentPartsList.add(this.defaultPartName4);
            }
        }
        Log.v(TAG, "return list = " + Arrays.toString(currentPartsList.toArray()));
        return currentPartsList;
    }

    /**
     * Version values are returned as last written to the public fields; init resets them to empty
     * and zero.
     */
    public String getVersionString() {return this.versionString;}
    public int getVersionVarId() {return this.varId;}
    public int getVersionDistr() {return this.distr;}
}
