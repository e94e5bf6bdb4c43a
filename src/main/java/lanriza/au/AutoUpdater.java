/*
 * Keeps a local directory tree in step with a remote XML descriptor. exec reads base.home and sets
 * up a Logger, then sets proxy system properties. exec1 then loads the .au.xml metadata into
 * meta_data and fetches the descriptor only when its Last-Modified is newer than the recorded one.
 * It downloads each listed file whose server time is newer, writes meta_data back and deletes
 * unlisted files in filesets marked clean. meta_data is the shared state: read_meta must fill it
 * before any shouldDownload call, doDownload and check_new_updates add to it, and save_meta
 * persists it.
 */
package lanriza.au;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AutoUpdater
{
  /**
   * The process exit code is whatever exec returns: 0 on a normal run, 1 when an exception
   * escaped.
   */
  public static void main(String[] args)
    {
        AutoUpdater m = new AutoUpdater();
        System.exit(m.exec(args));
    }

    /**
     * Stays null until chkProps or exec1 reads base.home; every local path is resolved against it,
     * and it is normalized so the startsWith checks compare like with like.
     */
    Path BASE_DIR = null;
    Path LOG_DIR = null;
    int DEBUG = 1;
    /**
     * Built at field initialization with a null directory, so it only prints to the console until
     * exec replaces it with one that knows LOG_DIR.
     */
    Logger logger = new Logger(LOG_DIR,DEBUG);


    void setProxy()
    {
        String proxyUrl = 
        System.getProperty("proxy.url") != null ? 
                System.getProperty("proxy.url") : 
        System.getenv("HTTP_PROXY") != null ? 
                System.getenv("HTTP_PROXY") : 
        System.getenv("HTTPS_PROXY") != null ? 
                System.getenv("HTTPS_PROXY") :
        null;
        if(proxyUrl != null) {
            logger.log("Remote Jar Executor Proxy Detected: " + proxyUrl);
            URI u = URI.create(proxyUrl);
            System.setProperty("proxySet","true");
            System.setProperty("proxyHost",u.getHost());
            System.setProperty("proxyPort",u.getPort() + "");
        } else {
            logger.log("Remote Jar Executor No Proxy Specified.");
        }
    }




    /**
     * When base.home is unset, both paths stay null and the Logger built afterwards logs to the
     * console only; otherwise logs go under <base.home>/logs.
     */
    void chkProps() throws IllegalAccessException {
        String _BASE_DIR = System.getProperty("base.home");
        if (_BASE_DIR != null) {
            BASE_DIR = Paths
                    .get(_BASE_DIR)
                    .toAbsolutePath()
                    .normalize();
            LOG_DIR = BASE_DIR.resolve("logs");
        }
    }

    /**
     * chkProps must run before the Logger is rebuilt so the log directory is known. Any exception
     * from the update steps is reduced to its message in the log and an exit value of 1.
     */
    public int exec(String[] args) {
        int ret = 0;
        try {
            chkProps();
            logger = new Logger(LOG_DIR,DEBUG);
            logger.log("Starting Auto Updater.");
            setProxy();
            exec1(args);
            logger.log("Auto Updater Normal End.");

        } catch (Exception e) {
            logger.log("Auto Updater Error End.");
            logger.log("  " + e.getMessage());
            ret = 1;
        }
        return ret;
    }

    /**
     * A missing base.home or an empty descriptor.url logs an error and returns normally, so exec
     * still reports success. The proxy lookup below repeats the one in setProxy and sets the same
     * properties again.
     */
    void exec1(String[] args) throws Exception
    {
        //0. Read Config
        //  ->descriptor index url
        //  ->base dir
        //1. download descriptor index
        //2. parse descriptor index
        //3. check if file(s) download needed
        //4. download file(s) if last-modified file(s) available
        //5. save metadata to base dir
        //6. exit

        String proxyUrl = 
        System.getProperty("proxy.url") != null ? 
                System.getProperty("proxy.url") : 
        System.getenv("HTTP_PROXY") != null ? 
                System.getenv("HTTP_PROXY") : 
        System.getenv("HTTPS_PROXY") != null ? 
                System.getenv("HTTPS_PROXY") :
        null;
        if(proxyUrl != null) {
            logger.log("Proxy Detected For Auto Updater: " + proxyUrl);
            URI u = URI.create(proxyUrl);
            System.setProperty("proxySet","true");
            System.setProperty("proxyHost",u.getHost());
            System.setProperty("proxyPort",u.getPort() + "");
        } else {
            logger.log("No Proxy Specified For Auto Updater.");
        }


        String _BASE_DIR = System.getProperty("base.home");
        if(_BASE_DIR==null) {
            logger.log("Error: No base.home Specified For Auto Updater.");
            return;
        }
        BASE_DIR = Paths
                    .get(_BASE_DIR)
                    .toAbsolutePath()
                    .normalize();
        logger.log("BASE_DIR: " + BASE_DIR);

        String descriptor_url = System.getProperty("descriptor.url");
        if(descriptor_url!=null && !"".equals(descriptor_url)) {
            logger.log("descriptor url: " + descriptor_url);
        } else {
            logger.log("Error: No descriptor.url Specified For Auto Updater.");
            return;
        }

        //最後のアップデート時のメタデータを取得
        meta_data = read_meta();
        //descriptorが更新されていない場合何もしない→終了
        XDescriptor xdescriptor = check_new_updates(descriptor_url);
        // A null result means the descriptor's Last-Modified is not later than the time recorded
        // in .au.xml, so no files are checked at all.
        if(xdescriptor==null) {
            logger.log("no new updates.");
            return;
        }

        //しらべた結果から該当ファイルをダウンロード
        //ローカルファイルのlast-modifiedも更新する
        fetchFileSet(xdescriptor);

        //実行した更新結果情報を.au.xmlに書き込む
        save_meta();

        //descriptorのlistに存在しないファイルを削除する
        clean(xdescriptor);
    }

    /**
     * For each fileset with clean set, collects the absolute paths the descriptor lists, plus the
     * metadata file. It then deletes every regular file directly in that directory which is not in
     * the list. Subdirectories and their contents are never touched.
     */
    void clean(XDescriptor xdescriptor) 
    {
        logger.log("START cleaning...");
        List<XFileSet> fileSets = xdescriptor.fileSets;
        for(int i=0;i<fileSets.size();i++) {
            XFileSet xFileSet = fileSets.get(i);
            String dir = xFileSet.dir;
            boolean shouldDoClean = xFileSet.clean;
            if(shouldDoClean) {
                //target_dir:ローカルでsiteにあるディレクトリ
                if(!BASE_DIR.resolve(dir).normalize().startsWith(BASE_DIR)) {
                    logger.log("  skipped, outside base dir:" + dir);
                    continue;
                }
                File target_dir = BASE_DIR.resolve(dir).normalize().toFile();
                List<XFile> files = xFileSet.files;

                List<String> filesInDescriptor = new ArrayList<>();
                // the metadata file is kept too
                filesInDescriptor.add(BASE_DIR.resolve(META_FILE_NAME).toString());
                for(int j=0;j<files.size();j++) {
                    XFile xFile = files.get(j);
                    // Built exactly as in fetchFileSet so the strings match File.getAbsolutePath.
                    // With BASE_DIR /opt/app, dir "lib" and name "a.jar", this gives
                    // /opt/app/lib/a.jar.
                    String localRelFilePath = Paths.get(dir + "/" + xFile.name).normalize().toString();
                    String localAbsFilePath = BASE_DIR.resolve(localRelFilePath).normalize().toString();
                    filesInDescriptor.add(localAbsFilePath);
                }

                logger.log("  dir:" + dir);
                // listFiles returns null when the directory does not exist or is not a directory.
                File[] target_files = target_dir.listFiles();
                // ディレクトリが存在しない場合は削除対象なし
                if(target_files == null) {
                    continue;
                }
                for(File file : target_files) {
                    if(file.isFile()) {
                        String fn = file.getAbsolutePath();
                        // A plain string comparison, so only an exact, case-sensitive path match
                        // keeps a file.
                        if(filesInDescriptor.indexOf(fn)==-1) {
                            // The logged value is the boolean returned by delete, so a file that
                            // could not be removed shows false and is left in place.
                            logger.log("    file... \"" + fn + "\" = " + file.delete());
                        }
                    }
                }
            }
        }

    }



    /**
     * Metadata file name, always resolved directly inside BASE_DIR.
     */
    static String META_FILE_NAME = ".au.xml";
    /**
     * Writes each meta_data entry as a file element with url, location and LastModified attributes
     * under a remote_files root, replacing any earlier .au.xml. A TransformerException is rethrown
     * wrapped in IOException.
     */
    void save_meta() throws IOException, ParserConfigurationException
    {
        String meta_fn = BASE_DIR.resolve(META_FILE_NAME).toString();

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("remote_files");
                doc.appendChild(rootElement);
        for(Map.Entry<String, RemoteFile> entry : meta_data.entrySet()) {
            String url = entry.getKey();
            RemoteFile rf = entry.getValue();
            Element file_node = doc.createElement("file");
            file_node.setAttribute("url",url);
            file_node.setAttribute("location",rf.path);
            // Stored as epoch milliseconds in decimal, which read_meta turns back into a long with
            // Long.parseLong.
            file_node.setAttribute("LastModified",rf.lastModified+"");
            rootElement.appendChild(file_node);
        }

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(meta_fn));

            transformer.transform(source, result);
        } catch (TransformerException e) {
        throw new IOException(e);
        }
    }
    /**
     * A missing file yields an empty map, so every URL counts as new. Parser and SAX errors are
     * only printed and leave the map empty, while a non-numeric LastModified throws
     * NumberFormatException up to exec. The input stream is closed in every case.
     */
    Map<String, RemoteFile> read_meta() throws IOException {
        
        File file = BASE_DIR.resolve(META_FILE_NAME).toFile();
        if(!file.exists())return new HashMap<>();
        Map<String, RemoteFile> map = new HashMap<>();
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // Uses the shared factory from newDocumentBuilderFactory, which has entity expansion
            // turned off.
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(fileInputStream);
            Element root = document.getDocumentElement();


            NodeList files = root.getElementsByTagName("file");
            for(int i=0;i<files.getLength();i++) {
                Element file_node = (Element)files.item(i);
                String url = file_node.getAttribute("url");
                RemoteFile rf =  new RemoteFile(
                    file_node.getAttribute("location"),
                    Long.parseLong(file_node.getAttribute("LastModified"))
                );
                map.put(url,rf);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            fileInputStream.close();
        }



        return map;
    }

    /**
     * The HTTP date layout, for example "Wed, 21 Oct 2015 07:28:00 GMT". Locale.ENGLISH lets day
     * and month names parse whatever the default locale is, and more layouts can be added to be
     * tried in order.
     */
    static SimpleDateFormat[] LM_FORMATs = {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
    };

    static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    /**
     * Returns the result of the first format that parses the text, or null when none does; parse
     * errors are swallowed so the next format can be tried.
     */
    static Date getDT(String str)
    {
        for(int i=0;i<LM_FORMATs.length;i++) {
            SimpleDateFormat f = LM_FORMATs[i];
            try{
                return f.parse(str);
            } catch(Exception e) {
            }
        }
        return null;
    }
    /**
     * Creates missing parent directories and truncates any existing file. It copies in 8 KiB
     * chunks until read returns -1. The caller still owns and closes the input stream.
     */
    static void copyInputStreamToFile(InputStream inputStream, File file)
            throws IOException {

        // append = false
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        FileOutputStream outputStream = new FileOutputStream(file, false);
        try {
            byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        } finally {
            outputStream.close();
        }
    }




    /**
     * Header names are compared case-insensitively; a null key is skipped, which HttpURLConnection
     * uses for the status line. The first value that getDT can parse wins.
     */
    long getLastModified(Map<String, List<String>> responseHeader)
    {
        for(Map.Entry<String, List<String>> entry : responseHeader.entrySet()) {
            String key = entry.getKey();
            if(key!=null && "last-modified".equals(key.toLowerCase())) {
                List<String> value = entry.getValue();
                for(int i=0;i<value.size();i++) {
                    Date dt = getDT(value.get(i));
                    if(dt != null) {
                        return dt.getTime();
                    }
                }
            }
        }
        //No last-modified  defined in response-header
        return System.currentTimeMillis();
    }



    Map<String, RemoteFile> meta_data = null;
    /**
     * True when the URL has no recorded entry or the new time is strictly later. An equal time,
     * such as 1000 against a stored 1000, returns false.
     */
    boolean shouldDownload (String url, long lm)
    {
        if(meta_data.containsKey(url)==false) {
            return true;
        }
        RemoteFile rf = meta_data.get(url);
        if(lm > rf.lastModified) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * getHeaderFields sends the request, and the body is read only when shouldDownload allows it.
     * Returns whether a download happened, and the connection is disconnected on both paths.
     */
    boolean doDownload(String remoteFile,String localAbsFilePath,String localRelFilePath) throws IOException
    {
        logger.log("START doDownload..." + remoteFile);
        HttpURLConnection connection = (HttpURLConnection) new URL(remoteFile).openConnection();
        // response-header
        Map<String, List<String>> map = connection.getHeaderFields();
        long lm = getLastModified(map);

        boolean shouldDownload = shouldDownload(remoteFile,lm);
        logger.log("  :shouldDownload=" + shouldDownload);
        if(shouldDownload) {
            InputStream responseInputStream = connection.getInputStream();
            try {
                copyInputStreamToFile(responseInputStream,new File(localAbsFilePath));
                // The metadata is updated only after the copy finished without an exception. It
                // records the server's Last-Modified and the path relative to BASE_DIR, not the
                // local file time.
                meta_data.put(remoteFile,new RemoteFile(localRelFilePath,lm));
                logger.log("  :downloaded=true");
            } finally {
                // closing used resources
                responseInputStream.close();
                connection.disconnect();
            }
        } else {
            connection.disconnect();
        }
        return shouldDownload;
    }
    



    /**
     * One factory is shared by read_meta and check_new_updates; each call creates its own
     * DocumentBuilder from it.
     */
    DocumentBuilderFactory factory = newDocumentBuilderFactory();

    // parser that does not resolve external entities or DTDs
    static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        return f;
    }

    /**
     * Returns null without reading the body when the descriptor is not newer. The descriptor is
     * expected as a root with a codebase attribute, fileset children with dir and clean, and file
     * children with name.
     */
    XDescriptor check_new_updates(String descriptor_url) throws IOException, ParserConfigurationException, SAXException
    {
        logger.log("START check_new_updates...");
        HttpURLConnection connection = (HttpURLConnection) new URL(descriptor_url).openConnection();
        // response-header
        Map<String, List<String>> map = connection.getHeaderFields();
        long lastModified = getLastModified(map);
        boolean shouldDownload = shouldDownload(descriptor_url,lastModified);
        if(shouldDownload==false) {
            connection.disconnect();
            return null;
        }
        // The descriptor's time is put into meta_data before parsing. If parsing then throws,
        // exec1 never reaches save_meta, so the new time is not persisted and the next run fetches
        // the descriptor again.
        meta_data.put(descriptor_url,new RemoteFile(null,lastModified));


        InputStream responseInputStream = connection.getInputStream();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(responseInputStream);
            Element root = document.getDocumentElement();

            String codebase = 
                    root.getAttribute("codebase");
            XDescriptor xdescriptor = 
                    new XDescriptor(codebase,lastModified);

            // root下面的fileset节点集合
            NodeList fileset_node_list = root.getElementsByTagName("fileset");
            for(int i=0;i<fileset_node_list.getLength();i++) {
                Element fileset_node = (Element)fileset_node_list.item(i);
                String dir =
                        fileset_node.getAttribute("dir");
                String clean =
                        fileset_node.getAttribute("clean");
                        // clean is true only for yes, on, true or 1, in any letter case; an absent
                        // attribute or any other value gives false.
                        XFileSet xfileset =
                        new XFileSet(dir,
                        clean!=null && ( "yes".equals(clean.toLowerCase()) || "on".equals(clean.toLowerCase()) || "true".equals(clean.toLowerCase()) || "1".equals(clean.toLowerCase())   )
                        );
                // fileset下面的file节点集合
                NodeList file_node_list = fileset_node.getElementsByTagName("file");
                for(int j=0;j<file_node_list.getLength();j++) {
                    Element file_node = (Element)file_node_list.item(j);
                    String filename =
                            file_node.getAttribute("name");
                    xfileset.files.add(new XFile(filename));
                }
                xdescriptor.fileSets.add(xfileset);
            }
            return xdescriptor;
        } finally {
            // closing used resources
            responseInputStream.close();
            connection.disconnect();
        }
    }

    boolean fetchFileSet(XDescriptor xdescriptor) throws IOException{
        boolean isDownloaded = false;
        String codebase = xdescriptor.codebase;
        List<XFileSet> fileSets = xdescriptor.fileSets;
        for(int i=0;i<fileSets.size();i++) {
            XFileSet xFileSet = fileSets.get(i);
            String dir = xFileSet.dir;
            List<XFile> files = xFileSet.files;
            for(int j=0;j<files.size();j++) {
                XFile xFile = files.get(j);
                String filename = xFile.name;
                String localRelFilePath = Paths.get(dir + "/" + filename).normalize().toString();
                Path localAbsPath = BASE_DIR.resolve(localRelFilePath).normalize();
                // Entries whose dir or name would resolve outside BASE_DIR, such as "../x", are
                // skipped and nothing is downloaded for them.
                if(!localAbsPath.startsWith(BASE_DIR)) {
                    logger.log("  skipped, outside base dir: " + localRelFilePath);
                    continue;
                }
                String localAbsFilePath = localAbsPath.toString();
                // URI.normalize removes "." and ".." segments from the joined URL before the
                // request is made.
                String remoteFile = URI.create(codebase + "/" + dir + "/" + filename).normalize().toString();
                boolean d = doDownload(remoteFile,localAbsFilePath,localRelFilePath);
                if(d)isDownloaded = true;
            }
        }
        return isDownloaded;
    }



    //remote filetime management
    class RemoteFile
    {
        /**
         * One .au.xml entry per URL, holding where the file was stored and the server time it was
         * fetched for.
         */
        RemoteFile(String path,long lm) {
            this.path = path;
            this.lastModified = lm;
        }
        /**
         * Path relative to BASE_DIR; it is null for the descriptor's own entry.
         */
        String path = null;
       /**
        * Server Last-Modified in epoch milliseconds, compared strictly in shouldDownload.
        */
       long lastModified = 0;
    }
    



    /**
     * Parsed descriptor: the codebase that remote URLs are built from, the descriptor time, and
     * the filesets in document order.
     */
    class XDescriptor
    {
        XDescriptor(String codebase,long lm) {
            this.codebase = codebase;
            this.lastModified = lm;
        }
        String codebase = null;
        long lastModified = 0;
        List<XFileSet> fileSets = new ArrayList<AutoUpdater.XFileSet>();
    }
    /**
     * A directory relative to both codebase and BASE_DIR, whether unlisted files are removed from
     * it, and its listed files.
     */
    class XFileSet{
        XFileSet(String dir,boolean clean) {
            this.dir = dir;
            this.clean = clean;
        }
        String dir = null;
        boolean clean = false;
        List<XFile> files = new ArrayList<AutoUpdater.XFile>();
    }
    class XFile{
        /**
         * Holds only the file name from the name attribute, joined later with its fileset's dir.
         */
        XFile(String name) {
            this.name = name;
        }
        String name = null;
    }

    /**
     * Level 0 prints nothing to the console, 1 prints timestamp and message, and 2 also adds the
     * caller's file, line and method. A null LOG_DIR, or a path that exists but is not a
     * directory, forces level 1. An exception while opening the file forces level 2, and otherwise
     * the level passed in is kept.
     */
    static class Logger{
        Logger(Path LOG_DIR, int LEVEL) 
        {
            level = LEVEL;
            try {
            if(LOG_DIR != null) {
                File logdir = LOG_DIR.toFile();
                if (!logdir.exists()) {
                    logdir.mkdirs();
                }
                if(!logdir.isDirectory()) {
                    level = 1;
                    return ;
                }
                SimpleDateFormat sfmt1 = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                // A new timestamped file such as au_20240101_120000000.log is created on every
                // run, so earlier logs are never overwritten.
                File logfile = new File(logdir, "au_" + sfmt1.format(new Date()) + ".log");
                pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logfile), "utf-8"));
            } else {
                level = 1;
            }
            } catch (Exception e) {
                level = 2;
            }
            
        }
        PrintWriter pw = null;
        SimpleDateFormat sfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        int level = 0;
        void log(String msg){
            // Skips the stack-trace work when the message would go nowhere.
            if(level > 0 || pw != null) {
                String ts = sfmt.format(new Date());
                Throwable t = new Exception();
                StackTraceElement[] stes = t.getStackTrace();
                // Index 0 is log itself, so index 1 is the method that called log, which is
                // reported as the location.
                StackTraceElement ste = stes[1];
                String loc = ste.getFileName() + ":" + ste.getLineNumber() + " (" + ste.getMethodName() + ")";
                String fmsg = ts + " " + loc +" >>> " + msg;
                if(level > 0) {   
                    if(level >= 2) {
                        System.out.println(fmsg);
                    } else if(level >= 1) {
                        System.out.println(ts + " " + msg);
                    }
                }
                if(pw != null) {
                    pw.println(fmsg);
                    pw.flush();
                }
            }
        }
        /**
         * Prints the full stack trace to the console when any console level is set, and to the log
         * file when one is open.
         */
        void log(Throwable e){
            if(level > 0) {   
                e.printStackTrace(System.out);
            }
            if(pw != null) {
                e.printStackTrace(pw);
            }
        }
    }
}
