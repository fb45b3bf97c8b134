/*
 * Shared limits and codes: the group invite cap, the group member separator, a 20 MiB (20 * 1024 *
 * 1024 bytes) file transfer limit, and audio playback event codes.
 */
package com.tellator.buyplus.utils;

public class IMconstant {

    //加群邀请最多邀请人数限制
    public static final int GROUPINVITEMAXLENGTH = 500;
    
    //群成员之间的分割编号
    public static final String GROUPMEMBERSEPARATE = "&";
    
    //文件传输限制
    public static final int MESSAGE_FILE_MAXLENGHT = 20 * 1024 * 1024;
    
    //开始播放录音标示
    public static final int PLAYING_AUDIO = 1;
    
    //停止播放录音标示
    public static final int STOP_PLAY_AUDIO = 2;
    
    public static final int EVENT_RE_DOWNLOAD = 20;
}
