/*
 * Logs the current user into the chat server with the uid and SHA-1 password hash read from
 * preferences, and records success in a shared static flag. The first-login path also loads all
 * stored conversations and asks the home screen to set up its chat state. The relogin path only
 * sets the flag. Failures on either path are printed with the error code and nothing else.
 */
package com.alterex.options.talk;

import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.alterex.HomeActivity;
import com.alterex.util.SPUtil;

public class ImUtil {

    /**
     * Only ever set to true, by either success callback.
     */
    public static boolean imLoginSuccess=false;//是否已经登陆
    public static final long vibrator_mills=400;
    private static String TAG = "ImUtil";
    /**
     * Credentials are read through HomeActivity.instance as the context; if nothing was saved,
     * empty strings are passed to login.
     */
    public static void imLogin(){
        final String userId=SPUtil.getString(HomeActivity.instance, "uid", "");
        final String passWord=SPUtil.getString(HomeActivity.instance, "pwdSHA1", "");
        System.out.println("环信登录："+userId);
        EMChatManager.getInstance().login(userId,passWord,new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                imLoginSuccess=true;
                System.out.println(userId+"登录环信聊天服务器成功");
                // Conversations are loaded before initIm runs, and the null check covers the home
                // activity being gone by the time this asynchronous callback fires.
                EMChatManager.getInstance().loadAllConversations();
                if(HomeActivity.instance!=null){
                	HomeActivity.instance.initIm();
                }
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                System.out.println(userId+"登录环信聊天服务器失败！code:"+code);
            }
        });

    }
    /**
     * Same credential lookup and login as imLogin, but success only sets the flag, without loading
     * conversations or touching the home screen.
     */
    public static void imReLogin(){
    	Log.i(TAG, "环信重新登录");
        final String userId=SPUtil.getString(HomeActivity.instance, "uid", "");
        final String passWord=SPUtil.getString(HomeActivity.instance, "pwdSHA1", "");
        EMChatManager.getInstance().login(userId,passWord,new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                imLoginSuccess=true;
                System.out.println(userId+"重新 登录环信聊天服务器成功");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                System.out.println(userId+"重新 登录环信聊天服务器失败！code:"+code);
            }
        });
    }

}
