/*
 * Fetches repository content over HTTP from a server that answers JSON queries appended as
 * "?command=list" and "?command=isDir". Each URL is baseUrl followed by the key's library path and
 * a subpath. A URL ending in "/" is treated as a directory whose listed entries are downloaded
 * recursively; any other URL is saved to a single file. Transport and JSON failures are reported
 * as RepositoryPluginException.
 */
package dorriria.repo.http;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.FileUtil;
import dorriria.util.HttpUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import org.json.simple.parser.ParseException;

public class HttpRepository extends AbstractReleaseRepository {

   private final String universe;
   private final String baseUrl;

   public HttpRepository(String universe, String baseUrl) {
      this.universe = universe;
      this.baseUrl = baseUrl;
   }

   public String getUniverse() {
      return universe;
   }

   public String getUri() {
      return baseUrl;
   }

   /**
    * Asks the server whether the key's path is a directory; if so, the revision comes from the
    * key's version, otherwise the body of the file at that path is returned as the revision.
    */
   public String getLastChangeRevision(IElementKey key)
         throws RepositoryPluginException {
      String path = key.asLibraryPath();
      String url = baseUrl + path;
      boolean isDir = doIsDir(url);
      if (isDir) {
         return key.getVersion().getRevision();
      } else {
         try {
            String redirect = HttpUtil.getString(url);
            return redirect;
         } catch (IOException e) {
            throw new RepositoryPluginException("Problem downloading file : " + url + "\n" + e.getMessage());
         }
      }
   }

   @Override
   public void fetchModuleRelease(File artifactDir, IElementKey key,
         IConfiguration conf) throws RepositoryPluginException {
      // Module artifacts sit under release/<configuration directory>/main/ and are mirrored into
      // artifactDir.
      String path = key.asLibraryPath() + "release/"
            + conf.asDirectoryName() + "/main/";
      String url = baseUrl + path + "/";
      download(url, artifactDir);
   }

   @Override
   public void fetchComponentRelease(File releaseDir, IElementKey key,
         String filename) throws RepositoryPluginException {
      File file = new File(releaseDir, filename);
      String path = key.asLibraryPath() + "release/" + filename;
      String url = baseUrl + path;
      download(url, file);
   }

   public void fetchMeta(File metaDir, IElementKey key)
         throws RepositoryPluginException {
      String path = key.asLibraryPath() + "meta/";
      String url = baseUrl + path + "/";
      download(url, metaDir);
   }

   /**
    * Recursion follows the server listing: entry names ending in "/" produce directory URLs and
    * recurse again, while other names are fetched into the matching child file.
    */
   private void download(String url, File file) throws RepositoryPluginException {
      if (url.endsWith("/")) {
         file.mkdirs();
         List<String> files = doList(url);
         for (String f : files) {
            File child = new File(file, f);
            // Rejects listed names whose canonical path falls outside the target directory, such
            // as names containing "..".
            if (!isWithin(file, child))
               throw new RepositoryPluginException("Invalid file name '" + f
                     + "' listed by: " + url);
            download(url+f,child);
         }
      } else {
            try {
               HttpUtil.get(url,file);
            } catch (IOException e) {
               throw new RepositoryPluginException("Problem downloading file : " + url + "\n"+e.getMessage());
            }
      }
   }

   private static boolean isWithin(File dir, File child)
         throws RepositoryPluginException {
      try {
         String base = dir.getCanonicalPath();
         // The trailing separator stops a sibling with a shared prefix, such as /data/repo2
         // against /data/repo, from matching.
         if (!base.endsWith(File.separator))
            base = base + File.separator;
         return child.getCanonicalPath().startsWith(base);
      } catch (IOException e) {
         throw new RepositoryPluginException("Problem resolving file : "
               + child + "\n" + e.getMessage());
      }
   }

   @SuppressWarnings("unchecked")
   private List<String> doList(String url) throws RepositoryPluginException {
      return (List<String>) doCommand(url, "list");
   }

   private boolean doIsDir(String url) throws RepositoryPluginException {
      // The JSON result is cast and unboxed, so anything other than a JSON boolean fails with a
      // runtime exception.
      return (Boolean) doCommand(url, "isDir");
   }

   private Object doCommand(String url, String command)
         throws RepositoryPluginException {
      url = url + "?command=" + command;
      try {
         return HttpUtil.getJson(url);
      } catch (IOException e) {
         throw new RepositoryPluginException("Problem requesting command '"
               + command + "': " + url + "\n" + e.getMessage());
      } catch (ParseException e) {
         throw new RepositoryPluginException("Invalid json from: " + url);
      }
   }

   public FileFilter getFileFilter() {
      return FileUtil.FILEFILTER_ALL;
   }

}
