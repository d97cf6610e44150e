/*
 * BmobObject subclass for the Bmob backend carrying an ID string and an opinion text through plain
 * getters and setters.
 */
package com.melretor.reading.readingbook.utils;

import cn.bmob.v3.BmobObject;

public class feedbackForm extends BmobObject{

    private String ID;
    private String Opinion;

    public String getID(){return ID;}
    public String getOpinion(){return Opinion;}

    public void setID (String id){ID = id;}
    public void setOpinion(String opinion){Opinion = opinion;}

}
