/*
 * Supplies repositories by URL: each call builds a new HttpRepository with the fixed universe
 * "dorriria" and the URL as its base.
 */
package dorriria.repo.http;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

public class HttpRepositoryProvider extends AbstractRepositoryProvider {

   @Override
   public IRepository getRepository(String repositoryUrl)
         throws RepositoryPluginException {
      String universe = "dorriria";
      return new HttpRepository(universe,repositoryUrl);
   }

}
