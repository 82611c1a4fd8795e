/*
 * Keeps the in-memory state of one selected device, inherited from SystemState, in step with
 * per-device records in DataBase. Callers get the single instance from getInstance, which also
 * binds the shared DataBase handle. pullAll selects a device by hwId and loads its partition
 * states, outputs, names, push mask and version into memory. The sm* setters write each update to
 * the database, keyed by the hex form of hwId, and change memory only when that hwId matches the
 * loaded one. Device names and the menu partition index are read straight from the database.
 */
package pl.pelmebex.PrimaGO2;

import android.content.Context;
import android.util.Log;

public class StateMgr extends SystemState
{
    /**
     * Sole instance, created lazily by getInstance and dropped by close; after close the next
     * getInstance builds a new object that pullAll has not yet loaded.
     */
    private static StateMgr INSTANCE = null;

    /**
     * Static handle shared by the class; reassigned on every getInstance call and left in place by
     * close. Every sm* method and pullAll go through it.
     */
    private static DataBase mDb = null;

    /**
     * Name that pullAll reads from the database for the device it loads.
     */
    private String mCurrentDevName = null;

    ////////////////////////////////////////////////////////////////////////////////
    private StateMgr()
    {
    }

    ////////////////////////////////////////////////////////////////////////////////
    static public synchronized StateMgr getInstance( Context ctx )
    {
        Log.v( "devlog", GlobalDef.At() );
        // The method is synchronized, so two threads cannot both see null here and create two
        // instances.
        if( INSTANCE == null )
        {
            INSTANCE = new StateMgr();
        }

        // Runs on every call, not only the first, so the handle comes from the Context of the
        // latest call.
        mDb = DataBase.getInstance( ctx );

        return INSTANCE;
    }


    ////////////////////////////////////////////////////////////////////////////////
    public void close()
    {
        Log.v( "devlog", GlobalDef.At() );
        // Only forgets the singleton; an object a caller still holds keeps working, along with the
        // static database handle.
        INSTANCE = null;
    }



    ////////////////////////////////////////////////////////////////////////////////
    public void smSetStateX( int hwId, PARTITIONS part_id, SA_TYPE a_state )
    {
        Log.w( "devlog", GlobalDef.At() + "part  = " + part_id.ordinal() );
        Log.w( "devlog", GlobalDef.At() + "state = " + a_state.ordinal() );

        // Memory holds one device at a time, so updates for any other device go only to the
        // database. Unlike the output, name, version and push-mask setters, this method does not
        // reject hwId 0; that id is stored under the key "0".
        if( hwId == getHwId() )
        {
            // Switching on a null part_id throws NullPointerException, so neither memory nor the
            // database changes.
            switch( part_id )
            {
                case PARTITION_1:
                    setState1( a_state );
                    break;

                case PARTITION_2:
                    setState2( a_state );
                    break;

                case PARTITION_3:
                    setState3( a_state );
                    break;

                case PARTITION_4:
                    setState4( a_state );
                    break;
            }
        }

        // The database stores the enum ordinal, so reordering SA_TYPE constants would change what
        // existing rows mean. Keys are lowercase hex without padding: hwId 255 becomes "ff" and -1
        // becomes "ffffffff".
        int new_state           = a_state.ordinal();
        String hwIdStr          = Integer.toHexString(hwId);

        // update db
        switch( part_id )
        {
            case PARTITION_1: mDb.setPartState1( hwIdStr, new_state );
                break;
            case PARTITION_2: mDb.setPartState2( hwIdStr, new_state );
                break;
            case PARTITION_3: mDb.setPartState3( hwIdStr, new_state );
                break;
            case PARTITION_4: mDb.setPartState4( hwIdStr, new_state );
                break;
        }
    } // smSetStateX()


    ////////////////////////////////////////////////////////////////////////////////
    public void smSetStateX( int hwId, PARTITIONS part_id, int a_state )
    {
        Log.v( "devlog", GlobalDef.At() );
        SA_TYPE new_state = SA_TYPE.SA_ERROR;
        try
        {
                // Maps the raw int to SA_TYPE by ordinal. A value outside 0 to values().length-1,
                // such as -1, throws ArrayIndexOutOfBoundsException, which is logged and ends the
                // call with neither memory nor the database changed.
                new_state = SA_TYPE.values()[ a_state ];
        }
        catch( Exception e )
        {
                Log.e( "devlog", "Exception: " + String.valueOf( e.getClass() ) + ", " + e.getMessage() );
                e.printStackTrace();
                return;
        }

        // Delegating here means both overloads share one memory-and-database update path.
        smSetStateX( hwId, part_id, new_state );
    } // smSetStateX()


    ////////////////////////////////////////////////////////////////////////////////
    public String smGetDevName( int hwId )
    {
        // Reads only the database and never the loaded state, so it can return the name of any
        // device.
        String hwIdStr = Integer.toHexString( hwId );
        return mDb.getDevNameByHwId( hwIdStr );
    }


    ////////////////////////////////////////////////////////////////////////////////
    public int smSetNewDevName( int hwId, String newDevName )
    {
        // Writes the name only to the database and returns DataBase's result unchanged.
        // mCurrentDevName is not refreshed and keeps the name read by the last pullAll.
        String hwIdStr = Integer.toHexString( hwId );
        return mDb.setNameByHwId( hwIdStr, newDevName );
    }


    ////////////////////////////////////////////////////////////////////////////////
    public int smSaveMenuPartIndex( int hwId, int mpIndex )
    {
        // The index lives only in the database, per device. Nothing in memory holds it, so there
        // is no hwId match check.
        String hwIdStr = Integer.toHexString( hwId );
        return mDb.setMenuPartIndex( hwIdStr, mpIndex );
    }


    ////////////////////////////////////////////////////////////////////////////////
    public int smGetMenuPartIndex( int hwId )
    {
        // Returns whatever DataBase reports for this key, with no translation here.
        String hwIdStr = Integer.toHexString( hwId );
        return mDb.getMenuPartIndex( hwIdStr );
    }


    ////////////////////////////////////////////////////////////////////////////////
    public void smSetOutX( int hwId, OUTS_ENUM out_id, int a_state )
    {
        Log.v( "devlog", GlobalDef.At() );
        // hwId 0 is treated as no device, so nothing is written anywhere.
        if( hwId == 0 )
        {
            return;
        }

        if( hwId == getHwId() )
        {
            switch( out_id )
            {
                // Memory keeps a boolean in which any nonzero value counts as on. For example,
                // a_state 2 becomes true here, while the database write below stores 2 itself.
                case OUT_1:  setOutState1( a_state == 0 ? false : true ); break;
                case OUT_2:  setOutState2( a_state == 0 ? false : true ); break;
                case OUT_3:  setOutState3( a_state == 0 ? false : true ); break;
                case OUT_4:  setOutState4( a_state == 0 ? false : true ); break;
                case OUT_5:  setOutState5( a_state == 0 ? false : true ); break;
                case OUT_6:  setOutState6( a_state == 0 ? false : true ); break;
                case OUT_7:  setOutState7( a_state == 0 ? false : true ); break;
                case OUT_8:  setOutState8( a_state == 0 ? false : true ); break;
                case OUT_9:  setOutState9( a_state == 0 ? false : true ); break;
                case OUT_10: setOutState10(a_state == 0 ? false : true ); break;
                case OUT_11: setOutState11(a_state == 0 ? false : true ); break;
                case OUT_12: setOutState12(a_state == 0 ? false : true ); break;
                case OUT_13: setOutState13(a_state == 0 ? false : true ); break;
                case OUT_14: setOutState14(a_state == 0 ? false : true ); break;
                case OUT_15: setOutState15(a_state == 0 ? false : true ); break;
                case OUT_16: setOutState16(a_state == 0 ? false : true ); break;
                // For an OUTS_ENUM constant outside OUT_1 to OUT_16, this branch logs and returns.
                // For the loaded device it therefore also skips the database write below.
                default:
                {
                    Log.e( "devlog", "Error: " );
                    return;
                }
            }
        }

        String hwIdStr  = Integer.toHexString( hwId );

        // The database receives the raw int, not the boolean, so pullAll's "!= 0" test is what
        // turns it back into on or off.
        switch( out_id )
        {
            case OUT_1:   mDb.setOutState1( hwIdStr, a_state ); break;
            case OUT_2:   mDb.setOutState2( hwIdStr, a_state ); break;
            case OUT_3:   mDb.setOutState3( hwIdStr, a_state ); break;
            case OUT_4:   mDb.setOutState4( hwIdStr, a_state ); break;
            case OUT_5:   mDb.setOutState5( hwIdStr, a_state ); break;
            case OUT_6:   mDb.setOutState6( hwIdStr, a_state ); break;
            case OUT_7:   mDb.setOutState7( hwIdStr, a_state ); break;
            case OUT_8:   mDb.setOutState8( hwIdStr, a_state ); break;
            case OUT_9:   mDb.setOutState9( hwIdStr, a_state ); break;
            case OUT_10: mDb.setOutState10( hwIdStr, a_state ); break;
            case OUT_11: mDb.setOutState11( hwIdStr, a_state ); break;
            case OUT_12: mDb.setOutState12( hwIdStr, a_state ); break;
            case OUT_13: mDb.setOutState13( hwIdStr, a_state ); break;
            case OUT_14: mDb.setOutState14( hwIdStr, a_state ); break;
            case OUT_15: mDb.setOutState15( hwIdStr, a_state ); break;
            case OUT_16: mDb.setOutState16( hwIdStr, a_state ); break;
            // For devices other than the loaded one, an unlisted constant is rejected only here.
            default:
            {
                Log.e( "devlog", "Error: " );
                return;
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    public void smSetPartNameX( int hwId, PARTITIONS part_id, String name )
    {
        Log.v( "devlog", GlobalDef.At() );
        // hwId 0 is treated as no device, so nothing is written.
        if( hwId == 0 )
        {
            return;
        }

        if( hwId == getHwId() )
        {
            // A null name is passed through unchanged. pullAll later applies only the non-null
            // names it reads back.
            switch( part_id )
            {
                case PARTITION_1: setPartName1( name ); break;
                case PARTITION_2: setPartName2( name ); break;
                case PARTITION_3: setPartName3( name ); break;
                case PARTITION_4: setPartName4( name ); break;
            }
        }

        // The key uses the same unpadded lowercase hex form as the other setters, so pullAll finds
        // the row.
        String hwIdStr = Integer.toHexString( hwId );

        // update db
        switch( part_id )
        {
            case PARTITION_1: mDb.setPartName1( hwIdStr, name );
            break;
            case PARTITION_2: mDb.setPartName2( hwIdStr, name );
            break;
            case PARTITION_3: mDb.setPartName3( hwIdStr, name );
            break;
            case PARTITION_4: mDb.setPartName4( hwIdStr, name );
            break;
        }
    } // smSetPartNameX()


    ////////////////////////////////////////////////////////////////////////////////
    public void smSetOutNameX( int hwId, int out_id, String name )
    {
        Log.v( "devlog", GlobalDef.At() );
        if( hwId == 0 )
        {
            return;
        }

        if( hwId == getHwId() )
        {
            // Outputs are numbered 1 to 16 here, not by OUTS_ENUM. Any other number matches no
            // case in either switch, so the call changes nothing and reports nothing.
            switch( out_id )
            {
                case 1:  setOutName1(  name ); break;
                case 2:  setOutName2(  name ); break;
                case 3:  setOutName3(  name ); break;
                case 4:  setOutName4(  name ); break;
                case 5:  setOutName5(  name ); break;
                case 6:  setOutName6(  name ); break;
                case 7:  setOutName7(  name ); break;
                case 8:  setOutName8(  name ); break;
                case 9:  setOutName9(  name ); break;
                case 10: setOutName10( name ); break;
                case 11: setOutName11( name ); break;
                case 12: setOutName12( name ); break;
                case 13: setOutName13( name ); break;
                case 14: setOutName14( name ); break;
                case 15: setOutName15( name ); break;
                case 16: setOutName16( name ); break;
            }
        }

        String hwIdStr = Integer.toHexString( hwId );

        // update db
        switch( out_id )
        {
            case 1 : mDb.setOutName1(  hwIdStr, name ); break;
            case 2 : mDb.setOutName2(  hwIdStr, name ); break;
            case 3 : mDb.setOutName3(  hwIdStr, name ); break;
            case 4 : mDb.setOutName4(  hwIdStr, name ); break;
            case 5 : mDb.setOutName5(  hwIdStr, name ); break;
            case 6 : mDb.setOutName6(  hwIdStr, name ); break;
            case 7 : mDb.setOutName7(  hwIdStr, name ); break;
            case 8 : mDb.setOutName8(  hwIdStr, name ); break;
            case 9 : mDb.setOutName9(  hwIdStr, name ); break;
            case 10: mDb.setOutName10( hwIdStr, name ); break;
            case 11: mDb.setOutName11( hwIdStr, name ); break;
            case 12: mDb.setOutName12( hwIdStr, name ); break;
            case 13: mDb.setOutName13( hwIdStr, name ); break;
            case 14: mDb.setOutName14( hwIdStr, name ); break;
            case 15: mDb.setOutName15( hwIdStr, name ); break;
            case 16: mDb.setOutName16( hwIdStr, name ); break;
        }
    } // smSetOutNameX()



////////////////////////////////////////////////////////////////////////////////
public void smSetAll(   int hwId,
                        int s1,  int s2,  int s3,  int s4,
                        int a1,  int a2,  int a3,  int a4,
                        int f1,  int f2,  int f3,  int f4,
                        int out1,int out2,int out3,int out4,
                        int out5,int out6,int out7,int out8,
                        int out9,int out10,int out11,int out12,
                        int out13,int out14,int out15,int out16 )
{
    Log.v( "devlog", GlobalDef.At() );
    // Each call runs its own hwId checks. For a device other than the loaded one, these calls only
    // write to the database, and an out-of-range s value skips just that partition.
    smSetStateX( hwId,      PARTITIONS.PARTITION_1,   s1  );
    smSetStateX( hwId,      PARTITIONS.PARTITION_2,   s2  );
    smSetStateX( hwId,      PARTITIONS.PARTITION_3,   s3  );
    smSetStateX( hwId,      PARTITIONS.PARTITION_4,   s4  );

    // smSetOutX returns early for hwId 0, so with id 0 only the partition states above are stored.
    smSetOutX(  hwId, OUTS_ENUM.OUT_1,  out1  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_2,  out2  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_3,  out3  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_4,  out4  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_5,  out5  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_6,  out6  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_7,  out7  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_8,  out8  );
    smSetOutX(  hwId, OUTS_ENUM.OUT_9,  out9  );
    smSetOutX( hwId,  OUTS_ENUM.OUT_10, out10 );
    smSetOutX( hwId,  OUTS_ENUM.OUT_11, out11 );
    smSetOutX( hwId,  OUTS_ENUM.OUT_12, out12 );
    smSetOutX( hwId,  OUTS_ENUM.OUT_13, out13 );
    smSetOutX( hwId,  OUTS_ENUM.OUT_14, out14 );
    smSetOutX( hwId,  OUTS_ENUM.OUT_15, out15 );
    smSetOutX( hwId,  OUTS_ENUM.OUT_16, out16 );

    // Alarm and fault flags are assigned straight to inherited fields whatever hwId is, with
    // nonzero meaning set. Nothing here writes them to the database, so pullAll does not restore
    // them.
    alarm1 = (a1==0) ? false : true;
    alarm2 = (a2==0) ? false : true;
    alarm3 = (a3==0) ? false : true;
    alarm4 = (a4==0) ? false : true;

    fault1 = (f1==0) ? false : true;
    fault2 = (f2==0) ? false : true;
    fault3 = (f3==0) ? false : true;
    fault4 = (f4==0) ? false : true;
} // smSetAll()


////////////////////////////////////////////////////////////////////////////////
public void smSetVersion( int hwId, String version_str, int distr, int var_id )
{
    // hwId 0 is treated as no device, so nothing is written.
    if( hwId == 0 )
    {
        return;
    }

    // Memory changes only when this id is the loaded device; the database is updated either way.
    if( hwId == getHwId() )
    {
        versionString = version_str;
        this.distr = distr;
        this.varId = var_id;
    }

    String hwIdStr = Integer.toHexString( hwId );
    // Three separate writes with no shared transaction here, so a failure between them can leave
    // the fields partly updated.
    mDb.setDevVersion(      hwIdStr, version_str );
    mDb.setDevVersionDistr( hwIdStr, distr );
    mDb.setDevVersionVarId( hwIdStr, var_id );
} // smSetVersion()

////////////////////////////////////////////////////////////////////////////////
public void smSetPushMask( int hwId, int pushMask )
{
    // hwId 0 is treated as no device, so nothing is written.
    if( hwId == 0 )
    {
        return;
    }

    if( hwId == getHwId() )
    {
        // setPushMask updates the loaded device, while the database below always receives the
        // mask.
        setPushMask(pushMask);
    }

    String hwIdStr = Integer.toHexString( hwId );
    mDb.setPushMask( hwIdStr, pushMask );
}

    ////////////////////////////////////////////////////////////////////////////////
    public int pullAll( int hwId )
    {
        Log.v( "devlog", GlobalDef.At() );
        // Returns -1 for id 0 without touching any state, and 0 after a full load.
        if( hwId == 0 )
        {
            return -1;
        }
        // init runs before setHwId and before the loads, so the values pulled below are applied on
        // top of whatever init leaves. setHwId decides which device the later sm* calls treat as
        // loaded, because they compare against getHwId().
        init();
        setHwId( hwId );

        String hwIdStr  = Integer.toHexString( hwId );
        mCurrentDevName  = mDb.getDevNameByHwId( hwIdStr );

        // Stored ordinals are passed back as ints to setStateXInt, which is not subject to the
        // range catch in smSetStateX.
        setStateXInt( PARTITIONS.PARTITION_1,  mDb.getPartState1( hwIdStr ) );
        setStateXInt( PARTITIONS.PARTITION_2,  mDb.getPartState2( hwIdStr ) );
        setStateXInt( PARTITIONS.PARTITION_3,  mDb.getPartState3( hwIdStr ) );
        setStateXInt( PARTITIONS.PARTITION_4,  mDb.getPartState4( hwIdStr ) );

        // Stored raw values are reduced to on or off with "!= 0", matching the nonzero rule in
        // smSetOutX.
        setOutState1(          mDb.getOutState1(  hwIdStr ) != 0 );
        setOutState2(          mDb.getOutState2(  hwIdStr ) != 0 );
        setOutState3(          mDb.getOutState3(  hwIdStr ) != 0 );
        setOutState4(          mDb.getOutState4(  hwIdStr ) != 0 );
        setOutState5(          mDb.getOutState5(  hwIdStr ) != 0 );
        setOutState6(          mDb.getOutState6(  hwIdStr ) != 0 );
        setOutState7(          mDb.getOutState7(  hwIdStr ) != 0 );
        setOutState8(          mDb.getOutState8(  hwIdStr ) != 0 );
        setOutState9(          mDb.getOutState9(  hwIdStr ) != 0 );
        setOutState10(mDb.getOutState10( hwIdStr ) != 0 );
        setOutState11(mDb.getOutState11( hwIdStr ) != 0 );
        setOutState12(mDb.getOutState12( hwIdStr ) != 0 );
        setOutState13(mDb.getOutState13( hwIdStr ) != 0 );
        setOutState14(mDb.getOutState14( hwIdStr ) != 0 );
        setOutState15(mDb.getOutState15( hwIdStr ) != 0 );
        setOutState16(mDb.getOutState16( hwIdStr ) != 0 );

        // Output names are applied even when null, unlike the partition names below.
        setOutName1(           mDb.getOutName1(   hwIdStr ) );
        setOutName2(           mDb.getOutName2(   hwIdStr ) );
        setOutName3(           mDb.getOutName3(   hwIdStr ) );
        setOutName4(           mDb.getOutName4(   hwIdStr ) );
        setOutName5(           mDb.getOutName5(   hwIdStr ) );
        setOutName6(           mDb.getOutName6(   hwIdStr ) );
        setOutName7(           mDb.getOutName7(   hwIdStr ) );
        setOutName8(           mDb.getOutName8(   hwIdStr ) );
        setOutName9(           mDb.getOutName9(   hwIdStr ) );
        setOutName10(          mDb.getOutName10( hwIdStr ) );
        setOutName11(          mDb.getOutName11( hwIdStr ) );
        setOutName12(          mDb.getOutName12( hwIdStr ) );
        setOutName13(          mDb.getOutName13( hwIdStr ) );
        setOutName14(          mDb.getOutName14( hwIdStr ) );
        setOutName15(          mDb.getOutName15( hwIdStr ) );
        setOutName16(          mDb.getOutName16( hwIdStr ) );

        String partName1         = mDb.getPartName1(hwIdStr);
        String partName2         = mDb.getPartName2(hwIdStr);
        String partName3         = mDb.getPartName3(hwIdStr);
        String partName4         = mDb.getPartName4(hwIdStr);
        Log.w( "devlog", "part names=" + partName1 + "," + partName2 + "," + partName3 + "," + partName4 );
        // A null partition name from the database is skipped, so that slot keeps whatever init
        // left.
        if( partName1 != null ) setPartName1( partName1 );
        if( partName2 != null ) setPartName2( partName2 );
        if( partName3 != null ) setPartName3( partName3 );
        if( partName4 != null ) setPartName4( partName4 );

        // The version fields are assigned directly, the same inherited fields that smSetVersion
        // writes for the loaded device.
        setPushMask( mDb.getPushMask( hwIdStr ) );
        versionString    = mDb.getDevVersion(       hwIdStr );
        distr           = mDb.getDevVersionDistr(  hwIdStr );
        varId          = mDb.getDevVersionVarId(   hwIdStr );

        // Reports success without checking what the database returned for any field.
        return 0;
    } // pullAll()


} // class StateMgr
