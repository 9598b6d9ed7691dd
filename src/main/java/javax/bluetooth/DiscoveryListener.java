/* Hears the devices and service records that a DiscoveryAgent finds, and the end of each job. */
package javax.bluetooth;

public interface DiscoveryListener
{
    int INQUIRY_COMPLETED = 0x00;

    int INQUIRY_TERMINATED = 0x05;

    int INQUIRY_ERROR = 0x07;

    int SERVICE_SEARCH_COMPLETED = 0x01;

    int SERVICE_SEARCH_TERMINATED = 0x02;

    int SERVICE_SEARCH_ERROR = 0x03;

    int SERVICE_SEARCH_NO_RECORDS = 0x04;

    int SERVICE_SEARCH_DEVICE_NOT_REACHABLE = 0x06;

    void deviceDiscovered(RemoteDevice aDevice, DeviceClass aClass);

    void inquiryCompleted(int aDiscType);

    void servicesDiscovered(int aTransId, ServiceRecord[] aRecords);

    void serviceSearchCompleted(int aTransId, int aRespCode);
}
