package com.letv.tracker2.enums;

/**
 * <p/>
 * All hardware types.
 */
public enum HwType {


    /**
     * Each device family owns a block of 16 indexes (phone 0–15, TV 16–31, car 32–47, VR 48–63),
     * and the is* checks test these ranges, so new entries must fall inside their family's block.
     */
    PHONE_LETV("phone_letv", 0),                      //NON-NLS
    PHONE_COMMON("phone_common", 1),                 //NON-NLS
    /**
     * Shares its name with PHONE_COMMON, so only the index tells the two apart.
     */
    PHONE_COOLPAD("phone_common", 3),                 //NON-NLS



    TV_LETV("tv_letv", 16),                          //NON-NLS
    TV_COMMON("tv_common", 17),                            //NON-NLS


    CAR_LETV("car_letv", 32),                //NON-NLS

    VR_LETV("vr_letv", 48);                  //NON-NLS


    private String hwname;
    private int index;

    private HwType(String name, int index) {
        this.hwname = name;
        this.index = index;
    }

    /**
     * return name of hardware
     */
    public String gethwname( ) { return hwname; }


    public int getIndex(){return index;}

    /**
     *
     * @return true for phone.false otherwise
     */
    public boolean   isPhone( )
    {
        boolean blnres=false;
        if(index>=0 && index<=15)
        {
            blnres=true;
        }

        return blnres;

    }

    /**
     *
     * @return true for TV.false otherwise
     */
    public boolean   isTV( )
    {
        boolean blnres=false;
        if(index>=16 && index<=31)
        {
            blnres=true;
        }

        return blnres;

    }

    /**
     *
     * @return true for car.false otherwise
     */
    public boolean   isCar( )
    {
        boolean blnres=false;
        if(index>=32 && index<=47)
        {
            blnres=true;
        }

        return blnres;

    }

    /**
     *
     * @return true for VR.false otherwise
     */
    public boolean   isVR( )
    {
        boolean blnres=false;
        if(index>=48 && index<=63)
        {
            blnres=true;
        }

        return blnres;

    }


    /**
     *
     * @return true for Letv phone.false otherwise
     */
    public boolean   isLeTV_Phone( )
    {
        // True only for PHONE_LETV, not for other phone types.
        return index==0;
    }

    /**
     *
     * @return true for Letv TV.false otherwise
     */
    public boolean   isLeTV_TV( )
    {
        // True only for TV_LETV, index 16.
        return index==16;
    }



}
