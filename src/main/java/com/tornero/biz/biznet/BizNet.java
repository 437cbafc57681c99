/*
 * Holds the integer codes of a device control protocol and hands packet building to the native
 * library "sprotocol". The SRC_* module ids name a feature area, such as time, storage, PTZ,
 * network or debug. Each following group of sub-codes is only meaningful together with its module.
 * The lone method, BizNetGenData, takes two sub-codes, a source and destination module, a length
 * and a payload, and returns the bytes produced by the native side. Callers pick a module id and a
 * matching sub-code from these groups and pass both in one call.
 */
package com.tornero.biz.biznet;

public class BizNet 
{
    static
    {
        // Runs once when the class is initialized, so the library is loaded before the native
        // method can be called. Because the int constants are compile-time constants that get
        // inlined, reading them does not trigger this load; the first call to BizNetGenData does.
        // If the library is absent, UnsatisfiedLinkError escapes here, and later uses of the class
        // fail with NoClassDefFoundError.
        System.loadLibrary("sprotocol");
    }


	public static final int SRC_DATA_CUSTOM =  1; //自定义包头
	public static final int SRC_PARAM_ALL = 2; //全局包头
	public static final int SRC_TIME = 3; //和时间设置有关的包头
	public static final int SRC_CHAT = 4; //和对讲有关的包头
	public static final int SRC_STORAGE = 6; //和存储设置有关的包头
	public static final int SRC_DISPLAY = 7; //和显示设置有关的包头
	public static final int SRC_INTELLIGENCE = 8;//和智能设置有关的包头
	public static final int SRC_ABOUTEYE = 9;
	/**
	 * Declared out of numeric order: module ids run 1 to 9, then 16 to 24, with 10 to 15 unused.
	 */
	public static final int SRC_FIRMUP = 5; //和固件升级有关的包头
	public static final int SRC_REMOTE_DOWNLOAD = 17; //远程下载
	public static final int SRC_REMOTE_PLAY = 16; //远程回放
	public static final int SRC_REMOTE_CHECK = 18; //查看存储设备状态及文件列表
	public static final int SRC_REMOTE_CMD = 19; //和存储控制相关
	public static final int SRC_NETWORK = 20; //和网络设置有关的包头
	public static final int SRC_REMOTE_ACCOUNT = 21; //和用户相关
	public static final int SRC_PTZ = 22 ; //和PTZ控制相关
	public static final int SRC_UART = 23 ; //和串口相关
	public static final int SRC_SENSOR = 24 ;


	/**
	 * PTZ sub-codes, meant to be paired with SRC_PTZ (22); values 1 to 6 also occur in other
	 * groups, so the module id decides the meaning.
	 */
	public static final int SRC_PTZ_UP = 1 ; //和PTZ控制相关
	public static final int SRC_PTZ_DOWN = 2 ; //和PTZ控制相关
	public static final int SRC_PTZ_LEFT = 3 ; //和PTZ控制相关
	public static final int SRC_PTZ_RIGHT = 4 ; //和PTZ控制相关
	public static final int SRC_PTZ_STOP = 5 ; //和PTZ控制相关
	public static final int SRC_PTZ_3DLOCATE = 6 ; //和PTZ控制相关


	/**
	 * Sub-codes for SRC_REMOTE_DOWNLOAD; like every group below, numbering restarts at 1, so the
	 * same value means different actions under different modules.
	 */
	public static final int SRC_EX_RD_REQ_DOWNLOAD = 1; // 下载请求
	public static final int SRC_EX_RD_CMD_LOADGOON  = 2; // 断点下载
	public static final int SRC_EX_RD_CMD_LOADPAUSE = 3; // 暂停下载
	public static final int SRC_EX_RD_CMD_LOADSTOP  = 4; // 停止下载
	public static final int SRC_EX_RD_CMD_UPLOADBREAK	= 5;
	
	
	public static final int SRC_EX_RP_REQ_PLAY = 1; // 回放请求
	public static final int SRC_EX_RP_CHECK_FILE	= 2; // 确认文件信息
	public static final int SRC_EX_RP_CMD_PLAYUP	= 3; // 上一个
	public static final int SRC_EX_RP_CMD_PLAYDOWN	= 4; // 下一个
	public static final int SRC_EX_RP_CMD_PLAYDEF	= 5; // 默认(播放第一个文件)
	public static final int SRC_EX_RP_CMD_PLAYSTOP	= 6; // 停止
	public static final int SRC_EX_RP_CMD_PLAYPAUSE	= 7; // 暂停
	public static final int SRC_EX_RP_CMD_PLAYGOON	= 8; // 继续/开始 
	public static final int SRC_EX_RP_CMD_PLAYSEEK	= 9; // 10秒
	public static final int SRC_EX_RP_MODE	= 10; // 设置播放模式
	

	public static final int SRC_EX_CHECK_VIDEO	= 1; // 查看视频文件列表
	public static final int SRC_EX_CHECK_PCITURE	= 2; // 查看图片文件列表
	
	
	public static final int SRC_EX_CMD_RESOLUTION	= 1; // 分辨率
	public static final int SRC_EX_CMD_MANUAL_ALARM_START	= 2; // 手动报警开始
	public static final int SRC_EX_CMD_MANUAL_ALARM_STOP	= 3; // 手动报警结束
	public static final int SRC_EX_CMD_GET_IP	= 4; // 获取wifi的ip地址
	
	public static final int SRC_EX_ACCOUNT_REFRESH	= 1; // 刷新
	public static final int SRC_EX_ACCOUNT_ADD	= 2; // 添加帐号
	public static final int SRC_EX_ACCOUNT_DEL	= 3; // 删除帐号
	public static final int SRC_EX_ACCOUNT_MODIFY	= 4; // 修改密码
	
	public static final int SRC_EX_NETWORK_REFRESH	= 1; // 刷新
	public static final int SRC_EX_NETWORK_SUBMIT	= 2; // 提交
	public static final int SRC_EX_NETWORK_AP_CONFIG	= 3; // 指定AP(设置为客户端？)
	public static final int SRC_EX_NETWORK_AP_LIST	= 4; // 获取wifi列表
	public static final int SRC_EX_NETWORK_AP_NAME	= 5; // 获取wifi串口名称
	public static final int SRC_EX_NETWORK_GET_WIFI_SIGNNAL	= 6; // 获取当前wifi信号强度
	public static final int SRC_EX_NETWORK_GET_WIFI_GET_CHN	= 7; // 获取当前wifi数据传输通道
	public static final int SRC_EX_NETWORK_GET_WIFI_SET_CHN	= 8; // 设置当前wifi数据传输通道


	public static final int SRC_EX_STORAGE_REFRESH	= 1; // 刷新
	public static final int SRC_EX_STORAGE_RESOLUTION	= 2; // 分辨率
	public static final int SRC_EX_STORAGE_RECORDTIME	= 3; // 录像时长
	public static final int SRC_EX_STORAGE_AUTOSWITCH	= 4;
	public static final int SRC_EX_STORAGE_CMD_FORMAT	= 5;
	public static final int SRC_EX_STORAGE_RECORDMODE	= 6;
	public static final int SRC_EX_STORAGE_RECORDMODE_CHFRAME_TIME	= 7;
	
	
	public static final int SRC_EX_DISPLAY_REFRESH	= 1; // 刷新
	public static final int SRC_EX_DISPLAY_BELLLIGHT	= 2; // 开关转换
	public static final int SRC_EX_DISPLAY_SUSPENDTIME	= 3;
	public static final int SRC_EX_DISPLAY_STARTGUIDE	= 4;
	public static final int SRC_EX_DISPLAY_RINGANDLCD	= 5;
	public static final int SRC_EX_DISPLAY_LANGUAGE	= 6;
	
	public static final int SRC_EX_INTELLIGENCE_REFRESH	= 1; // 刷新
	public static final int SRC_EX_INTELLIGENCE_ALARMTYPE	= 2;
	public static final int SRC_EX_INTELLIGENCE_PIR	= 3; // 人体感应
	public static final int SRC_EX_INTELLIGENCE_GSENSOR	= 4; // 重力感应
	public static final int SRC_EX_INTELLIGENCE_MDETECT	= 5; // 动态监测开关
	public static final int SRC_EX_INTELLIGENCE_SCENEMODE	= 6; // 情景模式
	public static final int SRC_EX_INTELLIGENCE_CLOUD_STORAGE	= 7; // 云储
	public static final int SRC_EX_INTELLIGENCE_MDETECT_SENS	= 8; // 感应等级
	public static final int SRC_EX_INTELLIGENCE_ALARM_ENABLE	= 9; // 报警开关
	public static final int SRC_EX_INTELLIGENCE_ALARM_SOUND	= 10; 
	public static final int SRC_EX_INTELLIGENCE_ALARM_TIME	= 11; 
	/**
	 * Value jumps from 11 to 15; 12 to 14 are not defined in this group.
	 */
	public static final int SRC_EX_INTELLIGENCE_ALARM_LIGHT	= 15; // 灯光

	public static final int SRC_EX_ABOUT_REFRESH	= 1; // 刷新
	public static final int SRC_EX_ABOUT_REBOOT	= 2; // 重启
	public static final int SRC_EX_ABOUT_FORMAT	= 3; // 格式化
	public static final int SRC_EX_ABOUT_SHUTDOWN	= 4; // 关机


	
	/**
	 * Values for SRC_PARAM_ALL; here GET is 1 and SET is 2, declared in reverse order.
	 */
	public static final int SRC_EX_SETPARAM	= 2; // 设置全局固定参数
	public static final int SRC_EX_GETPARAM	= 1; // 获取全局固定参数

	public static final int SRC_EX_GETTIME	= 1; // 获取当前系统时间，主动或者被动？

	/**
	 * SRC_EX_STOP_CHAT and SRC_EX_SETTIME below both equal 2; they are told apart only by pairing
	 * with SRC_CHAT (4) or SRC_TIME (3).
	 */
	public static final int SRC_EX_START_CHAT	= 1; // 通知开始对讲
	public static final int SRC_EX_STOP_CHAT	= 2; // 通知关闭对讲
	public static final int SRC_EX_SETTIME 		= 2; // 设置系统时间

	public static final int SRC_EX_FIRMUP_REQ 	= 1; // 发送固件升级请求
	/**
	 * Firmware-upgrade sub-codes skip 2 and 3 and continue at 4.
	 */
	public static final int SRC_EX_UPLOAD_PROGRESS 	= 4; // UI定时器发来的更新进度包
	public static final int SRC_EX_UPLOAD_OK 	= 5;
	public static final int SRC_EX_FIRMUP_START = 6;

	public static final int SRC_EX_SETTIME_ZONE	=  3;// 设置时区，被动等待
	public static final int SRC_EX_SETTIME_FORMAT	=  4;// 设置时间格式，被动等待
	public static final int SRC_EX_SETTIME_SNTP	=  5;// 发送SNTP请求并等待

    /**
     * The debug module uses 255, outside the 1 to 24 range of the other modules.
     */
    public static final int SRC_DEBUG = 255 ;
	/**
	 * Sub-codes for SRC_DEBUG (255).
	 */
	public static final int SRC_EX_DEBUG_TELNET_ON = 1 ;
	public static final int SRC_EX_DEBUG_TELNET_OFF = 2 ;


	/**
	 * Sub-codes for SRC_SENSOR (24), mostly paired GET (odd) and SET (even) up to 10, then single
	 * codes 11 to 14.
	 */
	public static final int SRC_SENSOR_GET_RESOLUTION	=  1;
	public static final int SRC_SENSOR_SET_RESOLUTION	=  2;
	public static final int SRC_SENSOR_GET_CODE_RATE	=  3;
	public static final int SRC_SENSOR_SET_CODE_RATE	=  4;
	public static final int SRC_SENSOR_GET_FRAME_RATE	=  5;
	public static final int SRC_SENSOR_SET_FRAME_RATE	=  6;
	public static final int SRC_SENSOR_GET_CONTRAST	=  7;
	public static final int SRC_SENSOR_SET_CONTRAST	=  8;
	public static final int SRC_SENSOR_GET_BRIGHTNESS	=  9;
	public static final int SRC_SENSOR_SET_BRIGHTNESS	=  10;
	public static final int SRC_SENSOR_ROTE	=  11;
	public static final int SRC_SENSOR_WDR 	=  12;
	public static final int SRC_SENSOR_DAY_NIGHT_MODE	=  13;
	public static final int SRC_SENSOR_EXPOSURE_MODE 	=  14;

	/**
	 * Sub-codes for SRC_UART (23).
	 */
	public static final int SRC_UART_GET_BAUDRATE 	=  1;
	public static final int SRC_UART_SET_BAUDRATE 	=  2;



	/**
	 * The payload length is passed beside the array rather than read from it, so callers must
	 * supply both; the returned byte array comes from the native library.
	 */
	public static native  byte[] BizNetGenData(int subMajor, int subMinor, int srcModule, int dstModule, int dataLen, byte[] data);


}
