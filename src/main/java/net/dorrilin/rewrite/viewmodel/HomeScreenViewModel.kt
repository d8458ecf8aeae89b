package net.dorrilin.rewrite.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.NY19000966.schoolwires.mobile.Api
import com.google.gson.Gson
import net.dorrilin.common.PLApplication
import net.dorrilin.common.util.VolleyFuture
import net.dorrilin.rewrite.model.HomeResponse
import net.dorrilin.rewrite.model.HomeScreenModel
import net.dorrilin.rewrite.util.Resource
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Loads the home screen info (buttons, top stories, tip line and skin settings) for the home and
 * more tabs. Each LiveData first gives LOADING, then SUCCESS with the model or ERROR with a
 * message. setDataProvider must be called before any load.
 */
class HomeScreenViewModel : ViewModel() {

    /**
     * A load before setDataProvider throws inside fetch's try and comes back as an ERROR carrying
     * that exception's message.
     */
    private lateinit var mDataProvider: HomeScreenDataProvider

    /**
     * The home screen info from the server, loaded once, on first use.
     */
    val homeScreenDetails: LiveData<Resource<HomeScreenModel>> by lazy { loadHomeScreen(false) }

    fun setDataProvider() {
        // Each call makes a new provider and Gson.
        mDataProvider = HomeScreenDataProvider()
    }

    /**
     * A new load of the home screen info: from the server, or with isCache (when offline) from
     * the copy of the last response saved in home_screen.json.
     */
    fun getMoreScreenDetails(isCache: Boolean): LiveData<Resource<HomeScreenModel>> {
        // Each call starts a new thread and returns a new LiveData; observers of an earlier one do
        // not get this result.
        return loadHomeScreen(isCache)
    }

    /**
     * A LiveData that holds LOADING at once and gets the result from a background thread.
     */
    private fun loadHomeScreen(fromCache: Boolean): LiveData<Resource<HomeScreenModel>> {
        // LOADING is the initial value, so an observer sees it at once without waiting for a post.
        val result = MutableLiveData<Resource<HomeScreenModel>>(Resource.loading(null))
        thread {
            // postValue, because setValue only works on the main thread.
            result.postValue(fetch(fromCache))
        }
        return result
    }

    private fun fetch(fromCache: Boolean): Resource<HomeScreenModel> {
        // Any exception from the request, the file or parsing becomes an ERROR instead of ending
        // the thread. A null message falls back to UNABLE_TO_RETRIEVE.
        return try {
            val response = if (fromCache) {
                mDataProvider.getCachedHomeScreen()
            } else {
                mDataProvider.getHomeScreen()
            }
            if (response != null) {
                Resource.success(HomeScreenModel(response))
            } else {
                Resource.error(null, UNABLE_TO_RETRIEVE)
            }
        } catch (e: Exception) {
            Resource.error(null, e.message ?: UNABLE_TO_RETRIEVE)
        }
    }

    /**
     * Gets the home screen response and parses it. Both calls block, so they run off the main
     * thread.
     */
    private class HomeScreenDataProvider {
        private val gson = Gson()

        /** The response from the server, or null when the request failed. */
        fun getHomeScreen(): HomeResponse? {
            // A null from the request returns null, which fetch reports as UNABLE_TO_RETRIEVE.
            val json = Api.HomeScreenInfoGet(VolleyFuture<JSONObject>()).getOrNull() ?: return null
            return gson.fromJson(json.toString(), HomeResponse::class.java)
        }

        /** The last response saved by the home screen request; throws when there is none. */
        fun getCachedHomeScreen(): HomeResponse? {
            // openFileInput throws FileNotFoundException when no response was saved; fetch turns
            // that into an ERROR.
            val json = PLApplication.getContext().openFileInput(Api.HOME_SCREEN_FILE)
                .bufferedReader()
                .use { it.readText() }
            return gson.fromJson(json, HomeResponse::class.java)
        }
    }

    private companion object {
        const val UNABLE_TO_RETRIEVE = "Unable to retrieve the home screen info"
    }
}
