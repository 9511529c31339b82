/*
 * Gives the package one shared Gson instance; the tests parse JSON with it.
 */
package cucumber.pro.publisher;

import com.google.gson.Gson;

class GsonHelper {
    static final Gson GSON = new Gson();
}
