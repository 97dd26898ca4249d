/*
 * Routes suggestion, search and article-detail reads straight to the CoreApiClient it is built
 * with, returning that client's results unchanged. The constructor is package-private: instances
 * come from Beacon.getRepositoryInstance(), which assembles the client from the datastore.
 */
package com.melvinia.beacon;

import com.melvinia.beacon.internal.core.api.CoreApiClient;
import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi;

import java.util.List;

public class BeaconRepository {

    private static BeaconRepository INSTANCE;

    private final CoreApiClient coreApiClient;

    private static final String TAG = BeaconRepository.class.getSimpleName();

    BeaconRepository(CoreApiClient coreApiClient) {
        this.coreApiClient = coreApiClient;
    }

    public List<ArticleApi> getSuggestions() {
      return coreApiClient.getSuggestions();
    }

    public List<ArticleApi.ArticleDocPreview> searchArticles(String query) {
        return coreApiClient.searchArticles(query);
    }

    public ArticleDetailsApi getArticleById(String id) {
      return coreApiClient.getArticleById(id);
    }
}
