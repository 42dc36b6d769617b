/*
 * Captures List<PlaylistCategory> as a Gson TypeToken for generic deserialization.
 */
package iraq.max.pro.data.network

import com.google.gson.reflect.TypeToken
import iraq.max.pro.data.model.PlaylistCategory

private class StaleCategoriesTypeToken : TypeToken<List<PlaylistCategory>>()
