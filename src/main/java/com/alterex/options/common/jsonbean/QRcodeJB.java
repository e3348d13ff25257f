/*
 * Holds a QR code's type and id, both given together by the constructor and left public.
 */
package com.alterex.options.common.jsonbean;

//二维码
public class QRcodeJB
{
    public String type;
    public String id;
    
    public QRcodeJB(String type,String id)
    {
        this.type = type;
        this.id = id;
    }
}
