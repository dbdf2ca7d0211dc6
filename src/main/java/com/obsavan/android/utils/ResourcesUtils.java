package com.obsavan.android.utils;

import android.content.Context;

/**
 * Looks up resource ids by name, e.g. a preference screen XML named in fragment arguments.
 */
public class ResourcesUtils {

  /**
   * Resource types, named as Android names them.
   */
  public enum ResourceIdentifiers {
    xml
  }

  private ResourcesUtils() {
  }

  /**
   * The id of the named resource of that type, 0 when there is none.
   */
  public static int getXmlId(Context context, ResourceIdentifiers type, String name) {
    return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
  }
}
