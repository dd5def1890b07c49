package bravaro.GPS_Tag_lib.services.base;

/**
 * Binder of W_service: queues a packet; type 0 image, 1 text message, 2 data.
 */
interface IServiceBinder {
	void ISendPacket(String data, long time, int type);
}
