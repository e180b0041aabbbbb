/*
 * Stand-in for the device's MX management service, a device service that can't be had here. It
 * is a bound service that answers each submitted wap-provisioningdoc from its input:
 *   - characteristic-query type="MX" reports the MX version (VERSION);
 *   - StatusMgr answers a parm-query of Version, registers (RequestAction 1) or removes
 *     (RequestAction 2) the dispatch target named in its dispatch-details;
 *   - Batch decodes its BinFileData (Base64) and applies the staging document inside it, sending
 *     the registered dispatch target one status intent as it starts (type 0), one per
 *     characteristic applied (type 1) and one when done (type 2);
 *   - the settings characteristics it knows (SETTINGS) are recorded.
 * What it applies comes back as it was sent; a characteristic type or parm it does not know, or one
 * that is malformed, comes back as characteristic-error or parm-error with a desc. On start it
 * sends the sticky MX-ready broadcast.
 */
package standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MxService extends Service {
	public static final String DESCRIPTOR = "com.symbol.mxmf.IMxFrameworkService";
	public static final String ACTION_MX_READY = "com.symbol.mxmf.intent.action.MX_READY";
	public static final String VERSION = "5.0.2";
	public static final String STATUS_MGR_VERSION = "4.4";
	/** The settings characteristics this MX knows, with their parms. */
	public static final Map<String, List<String>> SETTINGS = new HashMap<String, List<String>>();
	static {
		SETTINGS.put("Clock", Arrays.asList("TimeZone", "Date", "Time", "AutoTime"));
		SETTINGS.put("PowerMgr", Arrays.asList("ResetAction"));
		SETTINGS.put("NfcMgr", Arrays.asList("NfcState"));
	}

	/** Every document submitted and the reply given, in order: {request, reply}. */
	public final List<String[]> exchanges = new ArrayList<String[]>();
	/** The settings applied so far, as "Type/Parm" to value. */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();
	private ComponentName mDispatchTarget = null;
	private String mDispatchAction = null;

	private final Binder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != FIRST_CALL_TRANSACTION) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			String answer = submit(data.readString());
			reply.writeNoException();
			reply.writeString(answer);
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sendStickyBroadcast(new Intent(ACTION_MX_READY));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public synchronized String submit(String xml) {
		StringBuilder reply = new StringBuilder();
		try {
			Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			if (!doc.getTagName().equals("wap-provisioningdoc")) {
				reply.append("<wap-provisioningdoc>").append(error("characteristic-error", doc.getTagName(),
						"not a wap-provisioningdoc")).append("</wap-provisioningdoc>");
			} else {
				reply.append("<wap-provisioningdoc>").append(applyAll(doc)).append("</wap-provisioningdoc>");
			}
		} catch (Exception ex) {
			reply.setLength(0);
			reply.append("<wap-provisioningdoc>").append(error("characteristic-error", "", "malformed XML: "
					+ ex.getMessage())).append("</wap-provisioningdoc>");
		}
		exchanges.add(new String[] { xml, reply.toString() });
		return reply.toString();
	}

	private String applyAll(Element doc) {
		StringBuilder out = new StringBuilder();
		for (Element c : children(doc)) {
			String type = c.getAttribute("type");
			if (c.getTagName().equals("characteristic-query")) {
				out.append(query(type));
			} else if (!c.getTagName().equals("characteristic")) {
				out.append(error("characteristic-error", type, "unknown element " + c.getTagName()));
			} else if (type.equals("StatusMgr")) {
				out.append(statusMgr(c));
			} else if (type.equals("Batch")) {
				out.append(batch(c));
			} else if (SETTINGS.containsKey(type)) {
				out.append(setting(c));
			} else {
				out.append(error("characteristic-error", type, "unknown characteristic type " + type));
			}
		}
		return out.toString();
	}

	private String query(String type) {
		if (type.equals("MX")) {
			return "<characteristic type=\"MX\"><parm name=\"Version\" value=\"" + VERSION + "\"/></characteristic>";
		}
		return error("characteristic-error", type, "unknown characteristic type " + type);
	}

	private String statusMgr(Element c) {
		Map<String, String> parms = parms(c);
		if (c.getElementsByTagName("parm-query").getLength() > 0) {
			return "<characteristic type=\"StatusMgr\"><parm name=\"Version\" value=\"" + STATUS_MGR_VERSION
					+ "\"/></characteristic>";
		}
		String action = parms.get("RequestAction");
		String pkg = parms.get("PackageName");
		String cls = parms.get("ClassName");
		if ("1".equals(action) && pkg != null && cls != null) {
			mDispatchTarget = new ComponentName(pkg, cls);
			mDispatchAction = parms.get("ActionName");
		} else if ("2".equals(action) && mDispatchTarget != null && mDispatchTarget.getClassName().equals(cls)) {
			mDispatchTarget = null;
		} else if ("2".equals(action) && cls != null) {
			return error("characteristic-error", "StatusMgr", "RequestAction 2: no dispatch target " + cls
					+ " is registered");
		} else {
			return error("characteristic-error", "StatusMgr", "RequestAction " + action
					+ " needs a dispatch-details PackageName and ClassName");
		}
		return serialize(c);
	}

	private String batch(Element c) {
		Map<String, String> parms = parms(c);
		String data = parms.get("BinFileData");
		if (!"2".equals(parms.get("BatchFileType")) || !"3".equals(parms.get("BatchFileAccessMethod")) || data == null) {
			return error("characteristic-error", "Batch", "a Batch needs BatchFileType 2, BatchFileAccessMethod 3 and BinFileData");
		}
		Element staging;
		try {
			byte[] decoded = Base64.decode(data, Base64.DEFAULT);
			staging = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(new String(decoded, "UTF-8")))).getDocumentElement();
		} catch (Exception ex) {
			return error("characteristic-error", "Batch", "BinFileData is not a staging document");
		}
		status("Staging started", 0);
		StringBuilder out = new StringBuilder("<characteristic type=\"Batch\">");
		for (Element setting : children(staging)) {
			status("Applying " + setting.getAttribute("type"), 1);
		}
		out.append(applyAll(staging)).append("</characteristic>");
		status("Staging complete", 2);
		return out.toString();
	}

	private String setting(Element c) {
		String type = c.getAttribute("type");
		StringBuilder errors = new StringBuilder();
		Map<String, String> parms = parms(c);
		for (Map.Entry<String, String> parm : parms.entrySet()) {
			if (!SETTINGS.get(type).contains(parm.getKey())) {
				errors.append(error("parm-error", parm.getKey(), "unknown parm " + parm.getKey() + " of " + type));
			}
		}
		if (errors.length() > 0) {
			return "<characteristic-error type=\"" + type + "\" desc=\"" + type + " was not applied\">" + errors
					+ "</characteristic-error>";
		}
		for (Map.Entry<String, String> parm : parms.entrySet()) {
			settings.put(type + "/" + parm.getKey(), parm.getValue());
		}
		return serialize(c);
	}

	private void status(String message, int type) {
		if (mDispatchTarget == null) {
			return;
		}
		Intent intent = new Intent(mDispatchAction).setComponent(mDispatchTarget);
		intent.putExtra("StatusMessage", message);
		intent.putExtra("StatusType", type);
		startService(intent);
	}

	/** The parms of a characteristic and of the characteristics nested in it, by name. */
	private static Map<String, String> parms(Element c) {
		Map<String, String> parms = new LinkedHashMap<String, String>();
		NodeList list = c.getElementsByTagName("parm");
		for (int i = 0; i < list.getLength(); i++) {
			Element parm = (Element) list.item(i);
			parms.put(parm.getAttribute("name"), parm.getAttribute("value"));
		}
		return parms;
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) n);
			}
		}
		return children;
	}

	private static String error(String tag, String name, String desc) {
		return "<" + tag + (tag.equals("parm-error") ? " name=\"" : " type=\"") + escape(name) + "\" desc=\""
				+ escape(desc) + "\"/>";
	}

	private static String serialize(Element e) {
		StringBuilder out = new StringBuilder("<").append(e.getTagName());
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			out.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
		}
		out.append('>');
		for (Element child : children(e)) {
			out.append(serialize(child));
		}
		return out.append("</").append(e.getTagName()).append('>').toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
