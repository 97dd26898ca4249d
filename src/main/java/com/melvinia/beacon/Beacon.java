/*
 * Keeps the SDK's configuration and user identity in one shared BeaconDatastore, held in a static
 * field, and exposes them through static methods. That datastore is set by init(), or by
 * Builder.build() when a context was given and none exists yet. Almost every method goes through
 * datastore(), which throws SDKInitException until the datastore is set, so a datastore must exist
 * before build() runs. build() then validates the Beacon ID and writes it with the logs flag.
 * getRepositoryInstance() builds the HTTP client and repository from the datastore once and caches
 * them.
 */
package com.melvinia.beacon;

import android.content.Context;

import com.melvinia.beacon.internal.core.api.BeaconApiService;
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder;
import com.melvinia.beacon.internal.core.api.CoreApiClient;
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor;
import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.model.BeaconConfigOverrides;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class Beacon {
    public static final int ARTICLE_SUGGESTION_LIMIT = 5;
    /**
     * addAttributeWithKey checks the size before inserting, so the map can reach 30 entries. Once
     * it holds 30, even updating an existing key is refused.
     */
    private static final int SERVER_LIMIT_OF_USER_ATTRIBUTES = 30;
    /**
     * The check is strictly less-than, so a map of exactly 20 session attributes is rejected and
     * 19 is the largest accepted.
     */
    private static final int SERVER_LIMIT_OF_SESSION_ATTRIBUTES = 20;

    /**
     * Null until init() runs; shared by every static method through datastore().
     */
    private static BeaconDatastore datastore;

    /**
     * Built on first use and never reset here, so clear(), logout() or a later build() do not
     * rebuild the client with new settings.
     */
    private static BeaconRepository repository;

    /**
     * Each build() call replaces it with a new instance.
     */
    private static Beacon INSTANCE;

    /**
     * The ID check runs before any datastore access, so an empty ID fails with its own message
     * even when no datastore exists.
     */
    private Beacon(Builder builder) {
          if (builder.beaconId.isEmpty()) {
            throw new SDKInitException("A Beacon ID is required to initialize the library");
          }

          this.initDatastoreValues(builder);
    }

    /**
     * The single guard that turns a missing datastore into an SDKInitException with setup
     * guidance.
     */
    protected static BeaconDatastore datastore() {
        if (datastore == null) {
            throw new SDKInitException(
                "Beacon not initialized. If you have disabled auto initialization via manifest meta data,"
                        + " ensure Beacon is manually init using Beacon.Builder().withContext(context)"
            );
        }

        return datastore;
    }

    /**
     * Fails in two ways: datastore() throws if there is no datastore, and this method throws if
     * the stored ID is empty.
     */
    public static String beaconId() {
        if (!isEnabled()) {
            throw new SDKInitException("Beacon Id must be set");
        }

        return datastore().getBeaconId();
    }

    /**
     * Not a safe probe before setup: with no datastore it throws instead of returning false.
     */
    public static boolean isEnabled() {
        return !datastore().getBeaconId().isEmpty();
    }

    /**
     * Throws rather than returning an empty string; callers that only need to test for an email
     * use userHasEmail().
     */
    public static String email() {
        if (datastore().getEmail().isEmpty()) {
          throw new SDKInitException("user Id (email) must be set, call Beacon.login()");
        }

        return datastore().getEmail();
    }

    public static String signature() {
        return datastore().getSignature();
    }

    public static BeaconAuthType authType() {
        return datastore().getAuthType();
    }

    /**
     * Replaces any existing datastore unconditionally, while build() only calls this when none is
     * set.
     */
    protected static void init(BeaconDatastore datastore) {
        Beacon.datastore = datastore;
    }

    public static void identify(String email) {
        Beacon.identify(email, "");
    }

    /**
     * The email is required and the user ID is optional, with null stored as an empty string.
     */
    public static void identify(String email, String userId) {
            if (!Beacon.isEnabled()) {
                throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
            }

            if (email == null || email.isEmpty()) {
                throw new SDKInitException("Login called with null or empty email. Call logout instead!");
            }

            if (userId == null) {
                userId = "";
            }
            datastore().login(email, userId);
    }

    /**
     * The org and customer values go to addSpecialAttributes exactly as passed, null included,
     * after the login is recorded.
     */
    public static void identify(String email, String userId, String orgId, String orgName, String customerId) {
            if (!Beacon.isEnabled()) {
                throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
            }

            if (email == null || email.isEmpty()) {
                throw new SDKInitException("identify() called with null or empty email. Call logout instead!");
            }

            if (userId == null) {
                userId = "";
            }

            datastore().login(email, userId);
            datastore().addSpecialAttributes(orgId, orgName, customerId);
    }

    @Deprecated
    public static void login(String email) {
        Beacon.identify(email, "");
    }

    @Deprecated
    public static void login(String email, String userId) {
        Beacon.identify(email, userId);
    }

    public static void logout() {
        datastore().logout();
    }

    public static void clear() {
        datastore().clear();
    }

    /**
     * The registered flag is cleared only when the token changes, so passing the stored token
     * again keeps its registration state.
     */
    public static void setFirebaseCloudMessagingToken(String currentToken) {
        if ((currentToken == null) || currentToken.isEmpty()) {
            throw new SDKInitException("Firebase Token can't be null or empty");
        }

        if (!currentToken.equals(datastore().getPushToken())) {
            datastore().setPushTokenRegistered(false);
            datastore().setPushToken(currentToken);
        }
    }

    /**
     * The whole map replaces the stored session attributes. A map that is too large is not stored
     * at all and returns false.
     */
    public static boolean setSessionAttributes(final Map<String, String> attributes) {
        if (attributes.size() < SERVER_LIMIT_OF_SESSION_ATTRIBUTES) {
            datastore().setSessionAttributes(attributes);
            return true;
        }

        return false;
    }

    /**
     * Read-modify-write: the map from the datastore is changed and then written back in full
     * through setUserAttributes.
     */
    public static boolean addAttributeWithKey(final String key, final String value) {
        Map<String, String> attributes = datastore().getUserAttributes();

        if (attributes.size() < SERVER_LIMIT_OF_USER_ATTRIBUTES) {
            attributes.put(key, value);
            datastore().setUserAttributes(attributes);
            return true;
        }

        return false;
    }

    /**
     * Returns false and writes nothing when the key is absent.
     */
    public static boolean removeAttribute(final String key) {
        Map<String, String> attributes = datastore().getUserAttributes();

        if (attributes.containsKey(key)) {
            attributes.remove(key);
            datastore().setUserAttributes(attributes);
            return true;
        }

        return false;
    }

    public static void clearAttributes() {
        Map<String, String> emptyAttributes = new HashMap();
        datastore().setUserAttributes(emptyAttributes);
    }

    public static void addPreFilledForm(PreFilledForm preFilledForm) {
        datastore().setPreFilledForm(preFilledForm);
    }

    public static Boolean docsEnabled() {
        return datastore().getDocsEnabled();
    }

    public static Boolean chatEnabled() {
        return datastore().getChatEnabled();
    }

    public static Boolean messagingEnabled() {
        return datastore().getMessagingEnabled();
    }

    public static void setConfigOverrides(BeaconConfigOverrides config) {
        datastore().setBeaconConfigOverrides(config);
    }

    public static void setOverrideDocsEnabled(boolean enabled) {
        datastore().setOverrideDocsEnabled(enabled);
    }

    public static void setOverrideChatEnabled(boolean enabled) {
        datastore().setOverrideChatEnabled(enabled);
    }

    public static void setOverrideMessagingEnabled(boolean enabled) {
        datastore().setOverrideMessagingEnabled(enabled);
    }

    public static void setOverrideSuggestedArticlesOrLinks(List<SuggestedArticle> articles) {
        datastore().setSuggestionArticles(articles);
    }

    /**
     * Each ID is wrapped as a SuggestedArticleWithId, keeping the list order, and stored through
     * the same setter as setOverrideSuggestedArticlesOrLinks.
     */
    public static void setOverrideSuggestedArticles(List<String> articleIds) {
        List<SuggestedArticle> suggestions = new ArrayList<>(articleIds.size());
        for (String id : articleIds) {
            suggestions.add(new SuggestedArticle.SuggestedArticleWithId(id));
        }

        datastore().setSuggestionArticles(suggestions);
    }

    public static void resetSuggestedArticlesOverrides() {
        // The shared immutable empty list is stored, which clears any suggestion overrides.
        datastore().setSuggestionArticles(Collections.EMPTY_LIST);
    }

    public static Boolean logsEnabled() {
        return datastore().getLogsEnabled();
    }

    public static boolean userHasEmail() {
        return !datastore().getEmail().isEmpty();
    }

    /**
     * Needs a non-empty Beacon ID. The first call fixes the logging and timeout settings for the
     * client's whole lifetime.
     */
    public static BeaconRepository getRepositoryInstance() {
        if (!isEnabled()) {
            throw new SDKInitException("beacon Id must be set");
        }

        if (repository == null) {
            // The logs flag drives both the debug timeouts and request logging, and the device-ID
            // interceptor reads from the same datastore.
            OkHttpClient okHttpClient = new BeaconOkHttpClientBuilder()
                    .withDebugTimeouts(logsEnabled())
                    .withLogsEnabled(logsEnabled())
                    .withDeviceIdInterceptor(
                    new DeviceIdInterceptor(datastore())
                    ).build();

            BeaconApiService coreApiService = BeaconApiService.Factory.create(okHttpClient);

            CoreApiClient coreApiClient =
                    new CoreApiClient(
                        datastore(),
                        coreApiService);

            repository = new BeaconRepository(coreApiClient);
        }

        return repository;
    }

    ///////////////
    // InnerWorkings
    ///////////////

    private void initDatastoreValues(Builder builder) {
        // Requires the datastore already set, either by init() or by build() having been given a
        // context.
        datastore().setBeaconId(builder.beaconId);
        datastore().setLogsEnabled(builder.logsEnabled);
    }

    public static void contactFormReset() {
        datastore().clearContactFormDraft();
    }

    public static void prefilledFormReset() {
        datastore().clearPrefilledForm();
    }

    public static final class Builder {

        private Context context;
        /**
         * Defaults to empty, so build() without withBeaconId fails the constructor's ID check.
         */
        private String beaconId ="";

        private boolean logsEnabled = false;

        public Builder withBeaconId(String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        public Builder withLogsEnabled(boolean enabled) {
            this.logsEnabled = enabled;
            return this;
        }

        public Builder withContext(Context context) {
            // Only the application context is kept, not the context passed in, such as an
            // Activity.
            this.context = context.getApplicationContext();
            return this;
        }

        public Beacon build() {
            // A datastore is created only on the first build with a context. Later builds reuse it
            // and overwrite only the ID and the logs flag.
            if ((this.context != null) && (datastore == null)) {
                Beacon.init(BeaconInitProvider.Companion.initDataStore(this.context));
            }

            Beacon.INSTANCE = new Beacon(this);
            return Beacon.INSTANCE;
        }
    }

  public static void showPrefilledCustomFields(boolean show) {
    datastore().setShowPrefilledCustomFields(show);
  }

  public static String version() {
      return BuildConfig.VERSION_NAME;
    }
}
