package net.dorrilin.rewrite.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.NY19000966.schoolwires.mobile.Api
import com.google.gson.Gson
import net.dorrilin.common.util.VolleyFuture
import net.dorrilin.rewrite.model.BioGalleryResponse
import net.dorrilin.rewrite.model.SuperintendentModel
import net.dorrilin.rewrite.util.Resource
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Loads the superintendent's page (bio, highlights, message, links and gallery, one response) for
 * SuperintendentActivity and its tabs. Each LiveData first gives LOADING, then SUCCESS with the
 * model or ERROR with a message. From cache (offline) it gives the model last handed to
 * setBioModelData. setDataProvider must be called before any load.
 */
class SuperintendentBioViewModel : ViewModel() {

    private lateinit var mDataProvider: SuperintendentDataProvider

    /**
     * Volatile because setBioModelData writes on the main thread while fetch reads on a background
     * thread.
     */
    @Volatile
    private var mBioModel: SuperintendentModel? = null

    /**
     * Each call makes a new provider and Gson.
     */
    fun setDataProvider() {
        mDataProvider = SuperintendentDataProvider()
    }

    /**
     * A new load of the superintendent's page: from the server, or when offline the model kept by
     * setBioModelData.
     */
    fun getSuperintendentBioDetails(offline: Boolean): LiveData<Resource<SuperintendentModel>> {
        return loadBio(offline)
    }

    /**
     * The same load for the gallery tab, which reads the response's galleryMedia.
     */
    fun getGalleryDetails(fromCache: Boolean): LiveData<Resource<SuperintendentModel>> {
        // Each call is a separate load of the whole response, not a share of an earlier one.
        return loadBio(fromCache)
    }

    /**
     * Keeps the model the activity has shown, for loads from cache.
     */
    fun setBioModelData(model: SuperintendentModel) {
        mBioModel = model
    }

    /**
     * A LiveData that holds LOADING at once and gets the result from a background thread.
     */
    private fun loadBio(fromCache: Boolean): LiveData<Resource<SuperintendentModel>> {
        // LOADING is the initial value, so an observer sees it at once.
        val result = MutableLiveData<Resource<SuperintendentModel>>(Resource.loading(null))
        thread {
            // postValue, because setValue only works on the main thread.
            result.postValue(fetch(fromCache))
        }
        return result
    }

    private fun fetch(fromCache: Boolean): Resource<SuperintendentModel> {
        // A load from cache never touches mDataProvider, so it works before setDataProvider.
        if (fromCache) {
            // Read once into a local, so the null check and the result use the same value.
            val model = mBioModel
            return if (model != null) {
                Resource.success(model)
            } else {
                Resource.error(null, "No superintendent details loaded yet")
            }
        }
        // Any exception, including a load before setDataProvider, becomes an ERROR. A null message
        // falls back to UNABLE_TO_RETRIEVE.
        return try {
            val response = mDataProvider.getBioGallery()
            if (response != null) {
                Resource.success(SuperintendentModel(response))
            } else {
                Resource.error(null, UNABLE_TO_RETRIEVE)
            }
        } catch (e: Exception) {
            Resource.error(null, e.message ?: UNABLE_TO_RETRIEVE)
        }
    }

    /**
     * Gets the superintendent's page from the server and parses it; blocks, so it runs off the
     * main thread.
     */
    private class SuperintendentDataProvider {
        private val gson = Gson()

        /** The response, or null when the request failed. */
        fun getBioGallery(): BioGalleryResponse? {
            // A null from the request returns null, which fetch reports as UNABLE_TO_RETRIEVE.
            val json = Api.SuperintendentBioGet(VolleyFuture<JSONObject>()).getOrNull() ?: return null
            return gson.fromJson(json.toString(), BioGalleryResponse::class.java)
        }
    }

    private companion object {
        const val UNABLE_TO_RETRIEVE = "Unable to retrieve the superintendent details"
    }
}
