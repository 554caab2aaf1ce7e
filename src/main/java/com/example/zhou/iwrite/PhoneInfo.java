/*
 * Wraps TelephonyManager for a given Context, exposing the line number, an operator label taken
 * from the IMSI prefix, the device ID and a multi-line dump of many telephony fields. Each method
 * looks up the service again. getProvidersName also keeps the IMSI it read in a field.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo
{
    private Context cxt;
    /**
     * Set only by getProvidersName, and holds the subscriber ID from its last call.
     */
    private String IMSI;

    public PhoneInfo(Context context)
    {
        super();
        this.cxt = context;
    }

    /**
     * 获取固定的本机手机号码
     * @return  String  手机号码
     */
    public String getNativePhoneNumber()
    {
        TelephonyManager tm = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * 获取固定的运营商信息
     * @return  String  运营商名字
     */
    public String getProvidersName()
    {
        TelephonyManager tm = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        // Stays "N/A" when the IMSI has none of the listed prefixes, or when reading it throws,
        // such as a SecurityException without phone-state permission or a null IMSI failing on
        // startsWith.
        String ProvidersName = "N/A";
        try
        {
            IMSI = tm.getSubscriberId();
            System.out.println(IMSI);
            //IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
            if (IMSI.startsWith("46000") || IMSI.startsWith("46002"))
            {
                ProvidersName = "中国移动";
            }
            else if (IMSI.startsWith("46001"))
            {
                ProvidersName = "中国联通";
            }
            else if (IMSI.startsWith("46003"))
            {
                ProvidersName = "中国电信";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ProvidersName;
    }

    /**
     * 获取手机唯一标识：IMEI，String：必须需要READ_PHONE_STATE权限
     */
    public String getDeviceInfo()
    {
        TelephonyManager tm = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        String strDeviceId = null;
        // Only this method checks the service for null, and it then returns the literal text
        // "null". A null from getDeviceId is passed back as a real null.
        if (tm != null)
        {
            strDeviceId = tm.getDeviceId();
        }
        else
        {
            strDeviceId = "null";
        }

        return strDeviceId;
    }

    /**
     * 获取手机信息
     * @return String
     */
    public String getPhoneAllInfo()
    {
        TelephonyManager tm=(TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);

        // Each line starts with a newline, so the result begins with a line break. Values are
        // joined by string concatenation, so a null value appears as the text "null".
        StringBuilder sb=new StringBuilder();
        sb.append("\nDeviceId(IMEI) = " + tm.getDeviceId());
        sb.append("\nDeviceSoftwareVersion = "+ tm.getDeviceSoftwareVersion());
        sb.append("\nLine1Number = "+ tm.getLine1Number());
        sb.append("\nNetworkCountryIso = "+ tm.getNetworkCountryIso());
        sb.append("\nNetworkOperator = "+ tm.getNetworkOperator());
        sb.append("\nNetworkOperatorName = "+ tm.getNetworkOperatorName());
        sb.append("\nNetworkType = "+ tm.getNetworkType());
        sb.append("\nPhoneType = "+ tm.getPhoneType());
        sb.append("\nSimCountryIso = "+ tm.getSimCountryIso());
        sb.append("\nSimOperator = "+ tm.getSimOperator());
        sb.append("\nSimOperatorName = "+ tm.getSimOperatorName());
        sb.append("\nSimSerialNumber = "+ tm.getSimSerialNumber());
        sb.append("\nSimState = "+ tm.getSimState());
        sb.append("\nSubscriberId(IMSI) = "+ tm.getSubscriberId());
        sb.append("\nVoiceMailNumber = "+ tm.getVoiceMailNumber());
        return sb.toString();
    }
}
