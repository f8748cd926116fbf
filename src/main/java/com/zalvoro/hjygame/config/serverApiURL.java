/*
 * Holds the addresses the app calls, as public static String fields. serverIP is the base host.
 * luoboAddress, uploadDataIp and uploadPageData are complete URLs. Every other field is a path
 * starting with /new_hjy2015/ that callers append to serverIP; DetailSayFragment, for example,
 * builds serverIP + queryDetailURL and then adds a query string. The fields are not final, so
 * assigning serverIP at runtime redirects every request built from these paths afterwards.
 */
package com.zalvoro.hjygame.config;

/**
 * @Description: 服务器接口地址
 */
public class serverApiURL {
    // 服务器IP
    public static String serverIP = "http://api.example";

	/**
	 * An absolute address on a different host from serverIP, unlike the relative paths below, so
	 * it is complete on its own.
	 */
	public static String luoboAddress = "http://cms.example/cms_server/html5/pre_index.jsp";

	//首页接收和存储数据接口地址
	public static String uploadDataIp = "http://monitor.example:8080/monitor_platform/synTemp";//统一数据上传地址

	//页面访问接口
	public static String uploadPageData = "http://monitor.example:8080/monitor_platform/insertPageOriginData";//页面访问接口
	
	// 精品推荐精品推荐接口
	public static String queryCommendJXURL = "/new_hjy2015/queryChose";
	
	// 精品推荐精品关键词接口
	public static String queryCommendKeyURL = "/new_hjy2015/queryKeyword";

	// 上传个人自己搜索关键词接口
	public static String addCommendKeyURL = "/new_hjy2015/insertUserK";
	
	// 删除个人自己删索关键词接口
	public static String delCommendKeyURL = "/new_hjy2015/delUserK";

	// 查询个人历史关键词接口
	public static String searchMyKeyURL = "/new_hjy2015/queryHistoryKey";
	
	// 删除历史关键词接口
	public static String searchDelKeyURL = "/new_hjy2015/delHisK";
	
	// 根据关键字查询查询结果接口
	public static String searchResultURL = "/new_hjy2015/queryByKey";
	
	// 热门关键词表接口
	public static String searchHotKeyURL = "/new_hjy2015/queryHotKey";


	// 游戏信仰查询游戏专题
	public static String queryGameXYURL = "/new_hjy2015/queryGame1";
	// 游戏信仰查询专集接口
	public static String queryGameZJURL = "/new_hjy2015/querySpecial";
	// 游戏信仰查询分类接口
	public static String queryGameFLURL = "/new_hjy2015/queryClass";
	// 游戏信仰查询视频接口
	public static String queryGameSPURL = "/new_hjy2015/queryVedio";
	
	// 应用分享查询应用专题
	public static String queryAppFXURL = "/new_hjy2015/queryApp1";
	// 应用神图查询应用专题
	public static String queryAppMTURL = "/new_hjy2015/queryPic";
	// 按分类查询应用
	public static String queryAppByCid = "/new_hjy2015/queryAppByCid";
	// 应用排行查询排行榜
	public static String queryRankURL = "/new_hjy2015/queryRank";
	// 查询应用详情
	public static String queryDetailURL = "/new_hjy2015/queryAppDetail";

	// 游戏-查询 专辑-的详情
	public static String querySpecialDetailURL = "/new_hjy2015/querySpecialDetail";

	// 查询视频详情
	public static String queryVedioDetailURL = "/new_hjy2015/queryVedioDetail";
	//发表评论接口
	public static String submitSayURL = "/new_hjy2015/userSay";


	//个人信息接口
	public static String personinfoURL = "/new_hjy2015/queryUserById";
	//个人信息编辑
	public static String personinfoUpdate = "/new_hjy2015/updUserById";
	//个人信息头像上传
	public static String personheadSend = "/new_hjy2015/fileupload";
	//个人信息uid查询
	public static String queryUidByOhtherId = "/new_hjy2015/login";
	//查询用户已下载或已更新列表
	public static String  queryDownloadedOrUpdateList= "/new_hjy2015/queryUserDownOrUpd";
	//添加用户已下载或待更新列表
	public static String insertDownloadedOrList= "/new_hjy2015/userDown";
	//意见反馈积分接口
	public static String suggestion_feedback= "/new_hjy2015/userTohjyAppraise";
	//删除已下载或待更新列表
	public static String delUserDownload="/new_hjy2015/delUserDown";
	//取消等会儿更新
	public static String delUserAppRef="/new_hjy2015/delUserAppRef";
	//修改软件状态为已安装
	public static String installApp="/new_hjy2015/updUsingApp";

}
