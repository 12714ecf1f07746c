package com.qualazo.ecard;

/**
 * 电话卡服务的状态通知
 */
public interface OnOpenListener {

	/** 卡已上电，可以读写 */
	void onOpened();

	/** 卡上电失败 */
	void onNotPower();

	/** 没有或有多个读卡器 */
	void onNotConnected();

	/** 读卡器中没有卡 */
	void onNotFoundCard();

	/** 读卡器已拔出 */
	void onDetached();

	/** 没有得到USB使用权限 */
	void onDenied();

	/** 服务已关闭 */
	void onClosed();

	void onError(String msg);
}
