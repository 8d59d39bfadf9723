/*
 * Loads a name=value config file into a Properties table, answers lookups from it, and rewrites
 * the whole file whenever one value changes. One shared instance is created lazily with
 * double-checked locking on a volatile field, and it keeps the path from the first getConfigGlobal
 * call, ignoring paths passed later. init must be called before use: until then reads return null
 * and writes do nothing.
 */
package org.zendezo.aria;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 读取properties配置文件工具类
 */

public class ConfigGlobal {
    private static Properties props;
    private static boolean inited = false;
    private String confPath;

    private static volatile ConfigGlobal configGlobal = null;

    private ConfigGlobal () {

    }

    private ConfigGlobal(String path) {
        confPath = path;
    }

    public static ConfigGlobal getConfigGlobal(String confPath) {
        if (configGlobal == null) {
            synchronized (ConfigGlobal.class) {
                if (configGlobal == null) {
                    configGlobal = new ConfigGlobal(confPath);
                }
            }
        }

        return configGlobal;
    }

    public void init() {
        // inited is set even when the file could not be read, which leaves an empty table where
        // every lookup returns null or its default.
        loadProps();
        inited = true;
    }

    private synchronized void loadProps() {
        // A fresh table is made on each call, so calling init again rereads the file instead of
        // merging into the old table.
        props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(confPath);
            // The file is aria2c's: UTF-8 name=value lines as list writes them, where a backslash
            // (a Windows path) is a plain character, so it is doubled for Properties.
            props.load(new StringReader(new String(in.readAllBytes(), "UTF-8").replace("\\", "\\\\")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getProperty(String key) {
        if (!inited) {
            return null;
        }
        return props.getProperty(key);
    }

    /**
     * Before init this returns null, not defaultValue.
     */
    public String getProperty(String key, String defaultValue) {
        if (!inited) {
            System.out.println("未初始化类");
            return null;
        }
        return props.getProperty(key, defaultValue);
    }

    //将内容写入properties配置文件中
    /**
     * 修改配置项并把全部内容重新写入配置文件
     */
    public void setProperty(String key, String value) {
        if (!inited) {
            System.out.println("未初始化类");
            return;
        }
        PrintWriter out = null;
        try {
            String encoding = "UTF-8";
            // Opening the stream truncates the file first. If opening fails, the exception is
            // printed and the in-memory value stays unchanged, because props.setProperty runs only
            // after the open.
            OutputStreamWriter outstream = new OutputStreamWriter(new FileOutputStream(confPath), encoding);
            out = new PrintWriter(outstream);
            props.setProperty(key, value);
            /** 注意：这一行就是修改properties文件的操作 */
            list(out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    //将内容写入properties配置文件中
    private void list(PrintWriter out) throws UnsupportedEncodingException {
        // Writes each entry raw as key=value with no escaping, the inverse of the backslash
        // doubling in loadProps: C:\dl is read as C:\\dl, loaded as C:\dl and written back as
        // C:\dl. Entries come out in the table's enumeration order, and comments in the old file
        // are lost.
        Enumeration<String> e = (Enumeration<String>) props.propertyNames();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String val = (String) props.get(key);
            out.println(key + "=" + val);
        }
    }
}
