/*
 * Loads proxy configuration from an XML resource: the attributes of every param element go into a
 * shared Properties, and each proxydef element names an interface and its advice classes, which
 * are loaded by name and registered. Advice for java.sql.Driver goes to QESDriver instead of
 * ProxyFactory. init returns true only when the parse and every class load succeed; any failure is
 * logged and reported as false, though registrations made before it stay in place.
 */
package com.pribedex.tal.qes.ioc.jdbc;

import com.pribedex.tal.qes.ioc.ProxyFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlInitializer
{

    private static Logger logger = Logger.getLogger(XmlInitializer.class);
    /**
     * The class-path form has no leading slash for ClassLoader lookups; the slash form is for
     * Class.getResourceAsStream, which would otherwise resolve the name relative to this class's
     * package.
     */
    private static final String jarConfigFile = "/tal-qes-config.xml";
    private static final String classPathConfigFile = "tal-qes-config.xml";
    /**
     * Shared by init and getParms.
     */
    private static Properties parms;

    public static boolean init()
    {
	// A null stream when no resource is found makes parse throw, so init returns false.
	InputStream cfg = findConfigFile();
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	try
	{
	    // do not resolve external entities
	    disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
	    disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
	    disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
	    factory.setExpandEntityReferences(false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document document = builder.parse(cfg);
	    // Reset before reading, so a later init drops params from an earlier run; attributes from
	    // several param elements merge, and a later one with the same name overwrites an earlier
	    // one.
	    parms = new Properties();
	    NodeList nodes = document.getElementsByTagName(Init.xml.PARM);
	    for (int i = 0; i < nodes.getLength(); i++)
	    {
		Node parm = nodes.item(i);
		NamedNodeMap map = parm.getAttributes();
		for (int j = 0; j < map.getLength(); j++)
		{
		    parms.put(map.item(j).getNodeName(), map.item(j).getNodeValue());
		}
	    }
	    nodes = document.getElementsByTagName(Init.xml.PROXY_DEF);
	    for (int i = 0; i < nodes.getLength(); i++)
	    {
		if (nodes.item(i).getNodeName().equals(Init.xml.PROXY_DEF))
		{
		    Node proxydef = nodes.item(i);
		    NamedNodeMap nm = proxydef.getAttributes();
		    // A proxydef without this attribute makes getNamedItem return null, and the resulting
		    // exception ends init with false; the same holds for an advice without a class
		    // attribute.
		    String ifname = nm.getNamedItem(Init.xml.INTERFACE).getNodeValue();
		    // Only direct children named advice are read; text and other child nodes are skipped.
		    NodeList advices = proxydef.getChildNodes();
		    List<String> adviceList = new ArrayList<String>();
		    for (int j = 0; j < advices.getLength(); j++)
		    {
			if (advices.item(j).getNodeName().equals(Init.xml.ADVICE))
			{
			    Node advice = advices.item(j);
			    NamedNodeMap attribs = advice.getAttributes();
			    String cn = attribs.getNamedItem(Init.xml.CLASS).getNodeValue();
			    adviceList.add(cn);
			}
		    }
		    logger.debug("Creating proxy for " + ifname);
		    Class<?>[] adviceParms = new Class[adviceList.size()];
		    for (int k = 0; k < adviceParms.length; k++)
		    {
			logger.debug("advice" + k + " = " + adviceList.get(k));
			// An unknown class throws and fails the whole init, leaving registrations from earlier
			// proxydef elements in place.
			adviceParms[k] = Class.forName(adviceList.get(k));
		    }
		    // QESDriver stores these and applies them when it wraps the underlying driver itself.
		    if (ifname.equalsIgnoreCase("java.sql.Driver"))
		    {
			QESDriver.setAdviceParms(adviceParms);
		    }
		    else
		    {
			ProxyFactory.getInstance().autoWrap(Class.forName(ifname), adviceParms);
		    }
		}
	    }
	    logger.debug("Successfully configured driver from configFile");
	    return true;
	}
	catch (Exception e)
	{
	    logger.error(" Failed to configuration file ", e);
	    return false;
	}
    }

    /**
     * A parser that does not support a feature throws ParserConfigurationException; that is logged
     * at debug level and the parser keeps its default for it.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature)
    {
	try
	{
	    factory.setFeature(feature, false);
	}
	catch (ParserConfigurationException e)
	{
	    logger.debug("XML parser feature not supported: " + feature);
	}
    }

    /**
     * Parses lazily on first call. If parsing fails before the params are read, callers get the
     * empty set, and later calls do not retry because parms is no longer null.
     */
    public static synchronized Properties getParms()
    {
	if (parms == null)
	{
	    parms = new Properties();
	    init();
	}
	return parms;
    }

    /**
     * Tries the system class loader, then this class's loader, then the absolute path on this
     * class; the first non-null stream wins, and null is returned when none finds the resource.
     */
    private static InputStream findConfigFile()
    {
	InputStream is = null;
	try
	{
	    is = ClassLoader.getSystemResourceAsStream(classPathConfigFile);
	    if (is == null)
	    {
		is = XmlInitializer.class.getClassLoader().getResourceAsStream(classPathConfigFile);
	    }
	    if (is == null)
	    {
		is = XmlInitializer.class.getResourceAsStream(jarConfigFile);
	    }
	}
	catch (Exception e)
	{
	    logger.error("Failed to load config file ", e);
	}
	return is;
    }
}
