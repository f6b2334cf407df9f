/*
 * Parses a UPnP description with the JDK DOM parser into a flat object. It holds the first device
 * element's presentation URL, MAC address, manufacturer and model name.
 */
package sdk.camera.impl.network.description.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A device's UPnP description (root/device): maker, model, MAC address and the address it
 * presents itself at.
 */
public class DeviceDescription {

    public DeviceDescriptionBody device;

    public static class DeviceDescriptionBody {
        public String url;
        public String macAddress;
        public String manufacturer;
        public String modelName;
    }

    public static DeviceDescription fromXml(InputStream in) throws IOException {
        Element device;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            // getElementsByTagName searches the whole tree, so the first device in document order
            // is taken.
            NodeList devices = document.getElementsByTagName("device");
            if (devices.getLength() == 0) {
                throw new IOException("No device in the description");
            }
            device = (Element) devices.item(0);
        } catch (IOException e) {
            // IOExceptions, including the no-device one above, pass through unchanged. Any other
            // failure, such as a parser setup or SAX error, is wrapped in an IOException, so
            // callers handle one type.
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable description", e);
        }
        DeviceDescription description = new DeviceDescription();
        description.device = new DeviceDescriptionBody();
        description.device.url = text(device, "presentationURL");
        description.device.macAddress = text(device, "macAddress");
        description.device.manufacturer = text(device, "manufacturer");
        description.device.modelName = text(device, "modelName");
        return description;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // A missing tag gives "" rather than null. The search covers all descendants, so a nested
        // element's tag is found when the device has none of its own.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
