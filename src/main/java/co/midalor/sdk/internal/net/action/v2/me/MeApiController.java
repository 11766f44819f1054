/*
 * Builds requests about the current user's profile, achievements, leaderboards, contacts, feeds,
 * gifts, identities and social posts, with each request as an action object. Most public methods
 * create a fresh action, fill it through setters, an entity builder passed to initEntity, or a
 * query map passed to prepareAction, and then return the int that initAction from the base
 * controller gives back. The controller keeps no mutable state of its own, so calls do not depend
 * on one another. getScheduledActionId reads an already built contacts action back and maps it to
 * a fixed negative id. The nested GetFeedsRequestBuilder gathers feed query parameters and leaves
 * out any that still hold their defaults.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import android.os.Handler;
import android.text.TextUtils;

import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.enums.FeedType;
import co.midalor.sdk.internal.net.action.v2.enums.OrderType;
import co.midalor.sdk.internal.net.action.v2.me.pojo.DeleteContactRequestEntity;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeApiController extends AbsApiController<IMeApiResponseProcessor> implements IMeApiController {

    private static final String PATH_SEGMENT = "me";
    /**
     * Sentinel for an int request parameter that was not set: addIntValueToMapProcedure leaves out
     * any value equal to -1.
     */
    private static final int NOT_SPECIFIED = -1;

    /**
     * Fixed negative ids that getScheduledActionId returns for contacts actions; they are distinct
     * from the -1 it returns when nothing matches.
     */
    public static final int FACEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID = -100;
    public static final int GPLUS_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID = -101;
    public static final int PHONEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID = -102;

    public MeApiController(Handler coreHandler, IActionController actionController) {
        // Passes the "me" path segment to the base controller along with the handler and action
        // controller.
        super(coreHandler, actionController, PATH_SEGMENT);
    }

    @Override
    public int putMe(PutMe.PutMeRequestEntityBuilder meEntityBuilder) {
        PutMe action = new PutMe();
        // initEntity must run before initAction so the action already carries its request body
        // when it is handed over.
        action.initEntity(meEntityBuilder);
        return initAction(action);
    }

    @Override
    public int getAchievements() {
        GetAchievements action = new GetAchievements();
        return initAction(action);
    }

    @Override
    public int deleteAchievement(String uuid) {
        DeleteAchievement action = new DeleteAchievement();
        action.setAchievementUuid(uuid);
        return initAction(action);
    }

    @Override
    public int getLeaderboards() {
        GetLeaderboards action = new GetLeaderboards();
        return initAction(action);
    }

    /**
     * Puts the value only when the map is non-null, the key is non-empty and the value is not -1,
     * so zero is still sent; for example page 2 becomes "page" -> "2", while page -1 is skipped.
     */
    private void addIntValueToMapProcedure(Map<String, String> argsMap, String key, int value) {
        if (argsMap != null) {
            if (value != NOT_SPECIFIED && !TextUtils.isEmpty(key)) {
                argsMap.put(key, Integer.toString(value));
            }
        }
    }

    @Override
    public int getLeaderboard(String key) {
        GetLeaderboard action = new GetLeaderboard();
        action.setKey(key);
        return initAction(action);
    }

    /**
     * Splits the request in two: key, contacts-only flag and version are set as action fields,
     * while paging, user, score and adjacent go into the query map. For example page 1, page size
     * -1, empty uuid and score -1 yield only {"page": "1"} plus adjacent if set.
     */
    private int getLeaderboardScoresInternal(RaveLeaderboardsRequest requestLeaderboard) {

        GetLeaderboardScores action = new GetLeaderboardScores();
        action.setLeaderboardKey(requestLeaderboard.getKey());
        action.setContactsOnly(requestLeaderboard.isContacts());
        action.setVersion(requestLeaderboard.getVersion());

        HashMap<String, String> data = new HashMap<>();
        addIntValueToMapProcedure(data, "page", requestLeaderboard.getPage());
        addIntValueToMapProcedure(data, "page_size", requestLeaderboard.getPageSize());
        // The uuid is a string, so emptiness rather than the -1 sentinel decides whether
        // "user_uuid" is sent.
        if (!TextUtils.isEmpty(requestLeaderboard.getUuid()))
            data.put("user_uuid", requestLeaderboard.getUuid());
        addIntValueToMapProcedure(data, "score", requestLeaderboard.getScore());
        addIntValueToMapProcedure(data, "adjacent", requestLeaderboard.getAdjacent());

        // Query parameters are attached before initAction, matching the order used for
        // entity-based actions.
        action.prepareAction(data);

        return initAction(action);
    }

    @Override
    public int getLeaderboardScores(RaveLeaderboardsRequest request) {
        return getLeaderboardScoresInternal(request);
    }

    @Override
    public int postFacebookToken(String token) {
        PostFacebookToken action = new PostFacebookToken();
        PostFacebookToken.PostFacebookTokenRequestEntityBuilder builder = new PostFacebookToken.PostFacebookTokenRequestEntityBuilder();
        builder.setFacebookToken(token);
        action.initEntity(builder);
        return initAction(action);
    }

    @Override
    public int getNextAchievement() {
        GetNextAchievement action = new GetNextAchievement();
        return initAction(action);
    }

    @Override
    public int getFeedsByQuery(FeedType feedType, GetFeedsRequestBuilder requestBuilder) {
        GetActivities action = new GetActivities();
        action.setFeedType(feedType);
        // The query map comes from the builder at call time, so later changes to the builder do
        // not reach this action; a null builder throws here.
        action.prepareAction(requestBuilder.getQueryMap());
        return initAction(action);
    }

    @Override
    public int getAchievementNextContacts() {
        GetAchievementNextContacts action = new GetAchievementNextContacts();
        return initAction(action);
    }

    @Override
    public int getFriendsListForApplication(String appUUID) {
        GetFriendsForApplication action = new GetFriendsForApplication();
        action.setAppUuid(appUUID);
        return initAction(action);
    }

    @Override
    public int postFbBrag(String fbtoken, String fbMessage) {
        PostFbBrag action = new PostFbBrag();
        PostFbBrag.PostFbBragRequestEntityBuilder builder = new PostFbBrag.PostFbBragRequestEntityBuilder();
        // The builder setters chain, so token and message go into the same builder that initEntity
        // receives.
        builder.setFbToken(fbtoken).setMessage(fbMessage);
        action.initEntity(builder);
        return initAction(action);
    }

    @Override
    public int postActivityBrags(String activityUuid, List<String> recipients) {
        PostActivityBrags action = new PostActivityBrags();
        PostActivityBrags.PostActivityBragEntityBuilder builder = new PostActivityBrags.PostActivityBragEntityBuilder();
        // The activity uuid is handed to the builder through setMessageType, together with the
        // recipient list.
        builder.setMessageType(activityUuid).setRecipientsList(recipients);
        action.initEntity(builder);
        return initAction(action);
    }

    /**
     * Specific action. Makes Post request to change user's contacts on side of RaveServer.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int postContacts(String applicationUUID, ContactsSource contactsSource, ContactsPostField contactsPostField, List<String> contactsEntries) {
        IAction.RequestEntityBuilder entityBuilder = null;
        PostContacts action = null;
        switch (contactsSource) {
            // CONTACTS and GG share one builder, and they are the only sources whose
            // contactsEntries are used; contactsPostField chooses whether the entries go in as
            // usernames, emails or UUIDs.
            case CONTACTS:
            case GG:
                action = new PostContacts<>();
                entityBuilder = new PostContacts.PostContactsRequestEntityBuilder();
                // The builder is held in the generic variable for the later initEntity call and
                // cast here so the source-specific setters can be reached.
                PostContacts.PostContactsRequestEntityBuilder entityBuilderCasted = (PostContacts.PostContactsRequestEntityBuilder) entityBuilder;
                switch (contactsPostField) {
                    case USERNAMES:
                        entityBuilderCasted.setSources(contactsSource).setUsers(contactsEntries);
                        break;
                    case EMAILS:
                        entityBuilderCasted.setSources(contactsSource).setEmails(contactsEntries);
                        break;
                    case UUIDS:
                        entityBuilderCasted.setSources(contactsSource).setUUIDs(contactsEntries);
                        break;
                }
                break;

            // Facebook takes its token from the source's extra data and ignores both the
            // application uuid and the entries list.
            case FACEBOOK:
                action = new PostContacts<>();
                entityBuilder = new PostContacts.PostFacebookContactsRequestEntityBuilder();
                PostContacts.PostFacebookContactsRequestEntityBuilder facebookBuilderCasted = (PostContacts.PostFacebookContactsRequestEntityBuilder) entityBuilder;
                facebookBuilderCasted.setFacebookToken(contactsSource.getExtraData());
                break;

            // GPLUS and GOOGLE also take a token from the source's extra data, and they
            // additionally send the application uuid.
            case GPLUS:
                action = new PostContacts<>();
                entityBuilder = new PostContacts.PostGplusContactsRequestEntityBuilder();
                PostContacts.PostGplusContactsRequestEntityBuilder builderCasted = (PostContacts.PostGplusContactsRequestEntityBuilder) entityBuilder;
                builderCasted.setGplusToken(contactsSource.getExtraData());
                builderCasted.setAppUUID(applicationUUID);
                break;

            case GOOGLE:
                action = new PostContacts<>();
                entityBuilder = new PostContacts.PostGoogleContactsRequestEntityBuilder();
                PostContacts.PostGoogleContactsRequestEntityBuilder googleContactsRequestEntityBuilder = (PostContacts.PostGoogleContactsRequestEntityBuilder) entityBuilder;
                googleContactsRequestEntityBuilder.setToken(contactsSource.getExtraData());
                googleContactsRequestEntityBuilder.setAppUUID(applicationUUID);
                break;

            default:
                break;
        }

        // The source is stored on the action so getScheduledActionId can later map it to a
        // scheduled task id.
        action.setSource(contactsSource);
        action.initEntity(entityBuilder);
        return initAction(action);
    }

    @Override
    public int getContacts(String http_flag) {
        GetContacts action = new GetContacts();
        // When the flag is null no query map is prepared at all, so the request goes out without
        // "with_third_party".
        if (null != http_flag) {
            Map<String, String> args = new HashMap<String, String>(2);
            args.put("with_third_party", http_flag);
            action.prepareAction(args);
        }
        return initAction(action);
    }

    @Override
    public int getContacts(String http_flag, int pageSize, int offset) {
        GetContacts action = new GetContacts();
        // The paged variant always sends offset and limit; for example a page size of 20 with
        // offset 40 gives "offset" -> "40" and "limit" -> "20".
        Map<String, String> args = new HashMap<String, String>(2);
        if (null != http_flag) {
            args.put("with_third_party", http_flag);
        }
        args.put("offset", Integer.toString(offset));
        args.put("limit", Integer.toString(pageSize));
        action.prepareAction(args);
        return initAction(action);
    }

    @Override
    public int getFacebookContacts() {
        return initAction(new GetFacebookContacts());
    }

    @Override
    public int getMeGameRecommendations(String appuuid, int pageSize, int offset) {
        GetMeGameRecommendations action = new GetMeGameRecommendations();
        Map<String, String> args = new HashMap<String, String>(2);
        args.put("offset", Integer.toString(offset));
        args.put("limit", Integer.toString(pageSize));
        // app_uuid is put unconditionally, and HashMap accepts a null value, so a null appuuid
        // still creates the key.
        args.put("app_uuid", appuuid);
        action.prepareAction(args);
        return initAction(action);
    }

    @Override
    public int getGifts() {
        GetGifts action = new GetGifts();
        return initAction(action);
    }

    @Override
    public int getGiftsCount() {
        GetGiftsCount action = new GetGiftsCount();
        return initAction(action);
    }

    @Override
    public int sendGift(String giftId, String message, List<String> recipients) {
        // Gift actions take their data through the constructor instead of an entity builder.
        SendGift gift = new SendGift(giftId, message, recipients);
        return initAction(gift);
    }

    @Override
    public int requestGift(String giftType, String message, List<String> recipients) {
        RequestGift gift = new RequestGift(giftType, message, recipients);
        return initAction(gift);
    }

    @Override
    public int getGiftRequests() {
        GetGiftRequests gift = new GetGiftRequests();
        return initAction(gift);
    }

    @Override
    public int postFacebookMessageWithMedia(String token, String fbMessage, String imageUrl) {
        PostFacebookMessageWithMedia action = new PostFacebookMessageWithMedia();
        PostFacebookMessageWithMedia.PostFacebookMessageWithMediaEntityBuilder builder = new PostFacebookMessageWithMedia.PostFacebookMessageWithMediaEntityBuilder();
        builder.setFacebookMessage(fbMessage).setToken(token);
        // The image URL is set on the action itself, apart from the message and token that go into
        // the entity.
        action.setImageUrl(imageUrl);
        action.initEntity(builder);
        return initAction(action);
    }

    @Override
    public int postProfileImage(String imagePath) {
        PostMeProfileImageUpload action = new PostMeProfileImageUpload();
        action.setImageUrl(imagePath);
        return initAction(action);
    }

    @Override
    public int postFacebookContacts(String token) {
        PostMeFacebookContacts action = new PostMeFacebookContacts();
        // Reuses the token builder from PostFacebookToken to build the body for a different action
        // type.
        PostFacebookToken.PostFacebookTokenRequestEntityBuilder builder = new PostFacebookToken.PostFacebookTokenRequestEntityBuilder();
        builder.setFacebookToken(token);
        action.initEntity(builder);
        return initAction(action);
    }

    @Override
    public int postTwitterMessageWithMedia(String key, String secret, String message, String imageUrl) {
        PostTwitterMessageWithMedia action = new PostTwitterMessageWithMedia();
        PostTwitterMessageWithMedia.PostTwitterMessageWithMediaEntityBuilder builder = new PostTwitterMessageWithMedia.PostTwitterMessageWithMediaEntityBuilder();
        builder.setTwitterMessage(message).setTokenKey(key).setTokenSecret(secret);
        action.setImageUrl(imageUrl);
        action.initEntity(builder);
        return initAction(action);
    }

    @Override
    public int postTwitterMessage(String key, String secret, String message) {
        PostTwitterMessage action = new PostTwitterMessage();
        PostTwitterMessage.PostTwitterMessageEntityBuilder builder = new PostTwitterMessage.PostTwitterMessageEntityBuilder();
        builder.setTwitterMessage(message).setTokenKey(key).setTokenSecret(secret);
        action.initEntity(builder);
        return initAction(action);
    }

    @Override
    public int getScheduledActionId(IAction<?> action) {
        // Only PostContacts actions whose source is CONTACTS, GPLUS or FACEBOOK get a fixed id;
        // GG, GOOGLE and any other action type fall through to -1.
        if (action instanceof PostContacts) {
            final ContactsSource source = ((PostContacts) action).getSource();
            switch (source) {
                case CONTACTS:
                    return PHONEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID;

                case GPLUS:
                    return GPLUS_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID;

                case FACEBOOK:
                    return FACEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID;
            }
        }
        return -1;
    }

    @Override
    public int getRandomUsersForApplication(String appUUID, boolean excludeContacts, int limit) {
        GetMeUsersByAppUuid action = new GetMeUsersByAppUuid();
        action.setAppUuid(appUUID);
        action.setExcludeContacts(excludeContacts);
        action.setLimit(limit);
        return initAction(action);
    }

    @Override
    public int deleteContact(String uuid) {
        // The entity is built up front with a User that holds only the uuid, and the anonymous
        // builder below returns that same instance.
        final DeleteContactRequestEntity requestEntity = new DeleteContactRequestEntity();
        User user = new User();
        user.setUuid(uuid);
        requestEntity.setUser(user);
        DeleteContact action = new DeleteContact();
        // An inline builder stands in for a named builder class because the entity is already
        // complete.
        action.initEntity(new IAction.RequestEntityBuilder<DeleteContactRequestEntity>() {
            @Override
            public DeleteContactRequestEntity initRequestEntityBuilder() {
                return requestEntity;
            }
        });
        return initAction(action);
    }

    /**
     * Class GetFeedsReqeustBuilder is used to create the request action
     * to get the different activities (feeds) by specifying the query parameters.
     */
    public static class GetFeedsRequestBuilder {
        /**
         * Query parameter names that getQueryMap writes.
         */
        private static final String TIME_OFFSET_QPARAM = "time_offset";
        private static final String ORDER_QPARAM = "order";
        private static final String ANCHOR_UUID_QPARAM = "anchorUUID";
        /**
         * Marks an unset time offset; an offset explicitly set to -1 is likewise left out of the
         * query.
         */
        private static final int DEF_TIMEOFFSET = -1;

        /**
         * Starts at the sentinel so a feed request without an offset omits "time_offset".
         */
        private int timeOffset = DEF_TIMEOFFSET;
        private OrderType order;
        private String anchorUUID;

        int getTimeOffset() {
            return timeOffset;
        }

        /**
         * Returns this so calls can be chained, as addOrder does.
         */
        public GetFeedsRequestBuilder addTimeOffset(int time_offset) {
            this.timeOffset = time_offset;
            return this;
        }

        OrderType getOrder() {
            return order;
        }

        public GetFeedsRequestBuilder addOrder(OrderType order) {
            this.order = order;
            return this;
        }

        String getAnchorUUID() {
            return anchorUUID;
        }

        /**
         * Unlike the add methods this setter returns void, so it cannot sit in a chain.
         */
        public void setAnchorUUID(String anchorUUID) {
            this.anchorUUID = anchorUUID;
        }

        /**
         * Builds a map of corresponding parameters.
         *
         * @return map of parameters
         */
        public Map<String, String> getQueryMap() {
            // A new map is built on each call, so the caller may modify the result without
            // touching the builder. For example an empty anchor, offset 30 and an order give
            // {"time_offset": "30", "order": order name}.
            Map<String, String> queryHashMap = new HashMap<String, String>();
            if (!TextUtils.isEmpty(anchorUUID)) {
                queryHashMap.put(ANCHOR_UUID_QPARAM, anchorUUID);
            }
            if (timeOffset != DEF_TIMEOFFSET) {
                queryHashMap.put(TIME_OFFSET_QPARAM, Integer.toString(timeOffset));
            }
            if (order != null) {
                // Sends the enum constant's declared name, not its toString value.
                queryHashMap.put(ORDER_QPARAM, order.name());
            }
            return queryHashMap;
        }
    }

    @Override
    public int sendGiftToExternalContacts(String giftType, List<String> recipients, List<String> externalNetworks) {
        SendGiftExternal gift = new SendGiftExternal(giftType, recipients, externalNetworks);
        return initAction(gift);
    }

    @Override
    public int attachGiftTypeForExternalIdsWithKey(String giftType, String externalId, int giftId, String giftKey) {
        // The constructor takes its arguments in a different order from this method's parameters:
        // key, id, external id, then type.
        final PostGiftContent action = new PostGiftContent(giftKey, giftId, externalId, giftType);
        return initAction(action);
    }

    @Override
    public int fetchIdentities() {
        // The boolean is the only difference from fetchIdentitiesForApplication, which passes
        // true.
        return initAction(new GetIdentities(false));
    }

    @Override
    public int fetchIdentitiesForApplication() {
        return initAction(new GetIdentities(true));
    }
}
