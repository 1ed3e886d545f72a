package dorriria.core.impl;

import dorriria.api.common.Scope;

public enum Task {
   /** Setup an eclipse workspace */
   eclipse_setup,
   /** Remove all data created by the eclipse setup */
   eclipse_unsetup,
   /** Build a release */
   build_release,
   build_clean,
   fetch_source;

   /**
    * Every constant must appear in both switches; one missing from a switch reaches the Error at
    * runtime.
    */
   public boolean isIDE()
   {
      switch (this)
      {
      case eclipse_setup:
      case eclipse_unsetup:
         return true;
      case fetch_source:
      case build_release:
      case build_clean:
         return false;
      }
      throw new Error();
   }

   /**
    * IDE tasks and fetch_source use TEST scope, the build tasks MAIN.
    */
   public Scope getScope()
   {
      switch (this)
      {
      case eclipse_setup:
      case eclipse_unsetup:
      case fetch_source:
         return Scope.TEST;
      case build_release:
      case build_clean:
         return Scope.MAIN;
      }
      throw new Error();
   }

   /** What scope of builder to use */
   public Scope getBuilderScope()
   {
      return getScope();
   }
}
