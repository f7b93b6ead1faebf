/*
 * Discovers devices on the local network over UDP. A singleton binds a socket to REC_PORT, runs a
 * receive loop on a pooled thread, and periodically sends scan requests carrying the user id to
 * AppConfig.address on SEND_PORT. Each reply becomes a UdpEntity tagged with the sender's IP and
 * port and is posted to a Handler, which merges it into the SessionManager device list and prunes
 * stale entries. connectSocket starts everything; closeThread stops the loop, shuts the pool and
 * clears the singleton.
 */
package com.cydeza.meicloud.common.clientconnect;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cydeza.meicloud.constant.AppConfig;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @连接设备模块-Socket连接类
 *
 */
@SuppressLint("HandlerLeak")
public class UdpSocket implements Runnable {

	private static final String TAG = "UdpSocket";

	public static final int SEND_PORT = 5959;
	public static final int REC_PORT = 9667;
	private static final int buf_length = 1024;
	private static UdpSocket instance;
	private Thread udpThread = null;
	private boolean isRunning = false;
	private   DatagramSocket socket = null;
	private   DatagramPacket resPacket = null;
	private boolean isFirstSend = true;
	/**
	 * Backs resPacket; a reply longer than 1024 bytes is truncated by receive.
	 */
	private byte[] buf = new byte[buf_length];
	private ExecutorService mExecutor = null;

	private ScanRunnable scanRunnable = new ScanRunnable();

	/**
	 * Bound to the looper of the thread that first builds the singleton; 1281 carries a received
	 * entity and 1283 drives the periodic scan.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			//接收到一个设备的信息
			case 1281:

				checkAvailableUdpEntity((UdpEntity) msg.obj);
				break;

			case 1283:
				if (!isRunning) {
					break;
				}
				if (isFirstSend) {
					// 第一次发送组播时连发三次
					mExecutor.execute(scanRunnable);
					mExecutor.execute(scanRunnable);
					isFirstSend = false;
				}
				mExecutor.execute(scanRunnable);
				// Removing pending 1283 messages first keeps only one scan timer queued, even when
				// connectSocket posts another while a delayed one waits.
				mHandler.removeMessages(1283);
				// 每5秒扫描一次
				mHandler.sendEmptyMessageDelayed(1283, 5 * 1000);
				// Passing null skips the merge and only prunes expired devices.
				checkAvailableUdpEntity(null);
				break;

			default:
					break;

			}
		}

		//校验当前的udp数据是否可用
		private void checkAvailableUdpEntity(UdpEntity udpEntity) {
			//获取集合
			ArrayList<UdpEntity> udpEntities = SessionManager.getInstance().getUdpEntities();
			if (udpEntity != null) {
				// Matching relies on UdpEntity.equals; a known device is updated in place through
				// cloneEntity, keeping its list position.
				if (udpEntities.contains(udpEntity)) {
					Iterator<UdpEntity> iterator = udpEntities.iterator();
					while (iterator.hasNext()) {
						UdpEntity next = iterator.next();
						if (next.equals(udpEntity)) {
							next.cloneEntity(udpEntity);
							break;
						}
					}
				} else {
					udpEntities.add(udpEntity);
					if (!TextUtils.isEmpty(udpEntity.getYunbangsn())) {
						udpEntity.getYunbangsn().equals(SessionManager.getInstance().getMainSn());
					}
				}
			}

			Iterator<UdpEntity> iterator = udpEntities.iterator();
			while (iterator.hasNext()) {
				UdpEntity next = iterator.next();
				long currtime = System.currentTimeMillis();
				long diff = Math.abs(next.time - currtime);

				// A device is dropped when its time is over 30 s away in either direction (e.g.
				// 40000 ms gives diff 40000 > 30000) or it was seen on another Wi-Fi SSID.
				if (diff > 1000 * 30 || !DeviceUtils.getWifiSsid().equals(next.mClientWifiName)) {
					iterator.remove();
				}
			}
		}
	};

	private UdpSocket() {
		mExecutor = Executors.newFixedThreadPool(3);
	}

	public static UdpSocket getInstance() {
		if (instance == null) {
			synchronized (UdpSocket.class) {
				if (instance == null)
					instance = new UdpSocket();
			}
		}
		return instance;
	}


	/**
	 * 初始化udp
	 */
	public void connectSocket() {

		isFirstSend = true;
		isRunning = true;
		// closeThread shuts the pool down, so reconnecting needs a fresh three-thread pool.
		if (mExecutor.isShutdown()) {
			mExecutor = Executors.newFixedThreadPool(3);
		}
		startThread();
		// Fires the first scan tick at once; each later tick reschedules itself.
		mHandler.sendEmptyMessage(1283);

	}


	/**
	 * 向云帮发送扫描指令
	 */
	private class ScanRunnable implements Runnable {

		@Override
		public void run() {
			try{
			InetAddress inetAddress = InetAddress.getByName(AppConfig.address);
			UdpEntity udpEntity = new UdpEntity(SessionManager.getInstance().getUid());
			udpEntity.port = REC_PORT;
			byte[] buf = udpEntity.onEncode().getBytes();
				DatagramPacket sendDp = new DatagramPacket(buf, buf.length, inetAddress, SEND_PORT);
				// Sending from the bound socket makes replies come back to REC_PORT; any failure
				// is ignored and the next tick tries again.
				socket.send(sendDp);
			}catch(Exception e){
			}
		}

	}


	/**
	 * @创建UDP 开始组播接受线程
	 */
	private void startThread() {
		try {
			// Created lazily and reused across calls until closeThread clears them.
			if (socket == null) {
				socket = new DatagramSocket(REC_PORT);
			}
			if (resPacket == null) {
				resPacket = new DatagramPacket(buf, buf_length);
			}
		} catch (Exception e) {
		}
		if (udpThread == null) {
			// The Thread is never started itself; the pool runs it as a Runnable, which executes
			// this class's run loop.
			udpThread = new Thread(this);
			mExecutor.execute(udpThread);
		}
	}

	/**
	 * @udp 接受数据线程
	 */
	@Override
	public void run() {
		Logger.debug(TAG, "UdpSocket开始接收UDP数据包:" + Thread.currentThread().getId());
		while (isRunning) {
			try {
				// Blocks until a datagram arrives; closing the socket makes this throw, which ends
				// the loop.
				socket.receive(resPacket);

			} catch (Exception e) {
				Logger.error(TAG, "接收UDP数据包receive发生异常:", e);
				break;
			}
			if (resPacket.getLength() > 0) {
				String data;
				try {
					data = new String(buf, 0, resPacket.getLength(), "UTF-8");
					Logger.debug(TAG,"接收到udp扫描数据包:"+data);
					UdpEntity entity = new UdpEntity(data);
					entity.setWifi(true);
					String s = resPacket.getAddress().toString();
					entity.setYunbangIp(s.substring(1, s.length()));
					entity.setYunbangPort(resPacket.getPort());
					// Moves the list merge onto the Handler's thread instead of the receive
					// thread.
					Message.obtain(mHandler, 1281, entity).sendToTarget();
				} catch (Exception e) {
				}
			}
		}
		// Any exit from the loop, including a receive error, tears everything down.
		closeThread();
		Logger.info(TAG, "udp接收数据包线程结束运行");
	}


	public void closeThread() {
		isRunning = false;
		mHandler.removeMessages(1283);
		mExecutor.shutdown();
		if (socket != null) {
			socket.close();
		}
		udpThread = null;
		resPacket = null;
		socket = null;
		// The next getInstance call then builds a new UdpSocket with a new pool and Handler.
		instance = null;
	}

	public  boolean isMainThread(){

		// True when called on the main Android looper's thread.
		return Looper.getMainLooper()==Looper.myLooper();
	}
}
