/*
 * Declares the Retrofit endpoints the client calls on its server: authentication, notifications,
 * board files, notes, parts inventory, shares, membership, learning posts and repair data. Each
 * JSON call is a suspend function whose body is deserialized into ApiResponse of a specific
 * payload type. The two download calls instead return the raw streaming Response, so the caller
 * reads the bytes and checks the status itself. All paths are relative and resolve against the
 * Retrofit base URL, which must end in a slash for the api/ prefix to be appended rather than
 * replace its last segment. downloadBoard cannot be built without a ticket query value, and
 * downloadTicket, a POST on the same file id, returns ClientFileDownloadTicketDto.
 */
package cn.fennoren.jxkz.client.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ClientApi {
    /**
     * LoginRequest is sent as the JSON body. For return types that are not Response, Retrofit
     * throws HttpException on a non-2xx status instead of returning an ApiResponse, so callers
     * must catch it on every method here except the two downloads.
     */
    @POST("api/auth/client-login")
    suspend fun clientLogin(@Body body: LoginRequest): ApiResponse<AuthResponse>

    @POST("api/auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): ApiResponse<String>

    @POST("api/auth/change-display-name")
    suspend fun changeDisplayName(@Body body: ChangeDisplayNameRequest): ApiResponse<String>

    /**
     * The payload type is Any, so only the ApiResponse envelope carries a usable typed result; the
     * same holds for markRead, decryptAck, renameUserNote, deleteUserNote, deleteUserPart and
     * cancelUserShareByNote.
     */
    @GET("api/auth/check-session")
    suspend fun checkSession(): ApiResponse<Any>

    @POST("api/auth/refresh-signing-key")
    suspend fun refreshSigningKey(): ApiResponse<RefreshSigningKeyResponse>

    @POST("api/message-board")
    suspend fun submitMessageBoard(@Body body: SubmitMessageBoardRequest): ApiResponse<SubmitMessageBoardResponse>

    @GET("api/message-board/mine")
    suspend fun myMessageBoard(): ApiResponse<MessageBoardMyListResponse>

    @GET("api/notifications/unread-count")
    suspend fun unreadCount(): ApiResponse<UnreadNotificationCountResponse>

    /**
     * limit is a non-null Int, so it is always sent, as 50 when the caller omits it.
     */
    @GET("api/notifications/unread")
    suspend fun unreadNotifications(@Query("limit") limit: Int = 50): ApiResponse<List<NotificationDto>>

    @POST("api/notifications/mark-read")
    suspend fun markRead(@Body body: MarkNotificationsReadRequest): ApiResponse<Any>

    @GET("api/system/client-config")
    suspend fun clientConfig(): ApiResponse<ClientConfigDto>

    @GET("api/client-files/hd-status")
    suspend fun hdStatus(): ApiResponse<HdStatusDto>

    /**
     * keyword is required and Retrofit percent-encodes it, so spaces or non-ASCII text can be
     * passed unescaped.
     */
    @GET("api/client-files/search")
    suspend fun search(@Query("keyword") keyword: String): ApiResponse<List<ClientFileSearchResultDto>>

    /**
     * Each filter defaults to null, and Retrofit leaves null query parameters out of the URL.
     * summary() with no arguments therefore requests the unfiltered list, while summary(brandName
     * = "x") adds only brandName=x.
     */
    @GET("api/client-files/summary")
    suspend fun summary(
        @Query("deviceCategory") deviceCategory: String? = null,
        @Query("brandName") brandName: String? = null,
        @Query("resourceType") resourceType: String? = null,
    ): ApiResponse<List<ClientFileListItemDto>>

    @GET("api/client-files/catalog")
    suspend fun catalog(): ApiResponse<BoardFileCatalogDto>

    @GET("api/client-files/my-uploads")
    suspend fun myUploads(): ApiResponse<List<MyUploadRecordDto>>

    /**
     * This is a POST with no body. The id is percent-encoded into its path segment, so an id
     * containing a slash stays one segment.
     */
    @POST("api/client-files/{id}/download-ticket")
    suspend fun downloadTicket(@Path("id") id: String): ApiResponse<ClientFileDownloadTicketDto>

    @Streaming
    @GET("api/client-files/{id}/download")
    suspend fun downloadBoard(
        @Path("id") id: String,
        @Query("ticket") ticket: String,
        @Query("layer") layer: String? = null,
    ): Response<ResponseBody>

    @Streaming
    @GET
    suspend fun downloadAbsolute(@Url url: String): Response<ResponseBody>

    @POST("api/client-files/{id}/decrypt-ack")
    suspend fun decryptAck(@Path("id") id: String, @Body body: DecryptAckRequest): ApiResponse<Any>

    /**
     * The request travels as a POST body, so its contents stay out of the URL, unlike the ticket
     * in downloadBoard.
     */
    @POST("api/client-files/{id}/download-key-shard")
    suspend fun downloadKeyShard(
        @Path("id") id: String,
        @Body body: DownloadKeyShard2Request,
    ): ApiResponse<DownloadKeyShard2Dto>

    /**
     * includeTrash is always sent, as false by default, so trashed nodes are requested only when
     * the caller passes true.
     */
    @GET("api/user-notes/tree")
    suspend fun userNoteTree(@Query("includeTrash") includeTrash: Boolean = false): ApiResponse<List<UserNoteTreeNodeDto>>

    @GET("api/user-notes/{id}")
    suspend fun getUserNote(@Path("id") id: String): ApiResponse<UserNoteDto>

    /**
     * Saving goes by PUT to the note's own id path, while createUserNote and createUserNoteFolder
     * POST to fixed paths that carry no id.
     */
    @PUT("api/user-notes/{id}")
    suspend fun saveUserNote(@Path("id") id: String, @Body body: SaveUserNoteRequest): ApiResponse<UserNoteDto>

    @POST("api/user-notes/note")
    suspend fun createUserNote(@Body body: CreateUserNoteRequest): ApiResponse<UserNoteDto>

    @POST("api/user-notes/folder")
    suspend fun createUserNoteFolder(@Body body: CreateUserNoteFolderRequest): ApiResponse<UserNoteDto>

    @POST("api/user-notes/{id}/rename")
    suspend fun renameUserNote(@Path("id") id: String, @Body body: RenameUserNoteRequest): ApiResponse<Any>

    /**
     * Deletion is a bodiless POST to a delete sub-path, not an HTTP DELETE as in deleteUserPart.
     */
    @POST("api/user-notes/{id}/delete")
    suspend fun deleteUserNote(@Path("id") id: String): ApiResponse<Any>

    /**
     * page starts at 1 and pageSize defaults to 100. lowStockOnly, page and pageSize are always
     * sent, while a null category or teamId is dropped from the query.
     */
    @GET("api/user-parts/list")
    suspend fun userPartsList(
        @Query("category") category: String? = null,
        @Query("lowStockOnly") lowStockOnly: Boolean = false,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 100,
        @Query("teamId") teamId: String? = null,
    ): ApiResponse<UserPartListPageDto>

    @GET("api/inventory-teams")
    suspend fun inventoryTeams(): ApiResponse<List<InventoryTeamDto>>

    @POST("api/inventory-teams")
    suspend fun createInventoryTeam(@Body body: CreateInventoryTeamRequest): ApiResponse<InventoryTeamDto>

    /**
     * This reuses CreateUserPartRequest; only the teamId path segment separates it from
     * createUserPart.
     */
    @POST("api/inventory-teams/{teamId}/parts")
    suspend fun createTeamPart(
        @Path("teamId") teamId: String,
        @Body body: CreateUserPartRequest,
    ): ApiResponse<UserPartDto>

    /**
     * Both ids go into separate path segments, and each is percent-encoded on its own.
     */
    @POST("api/inventory-teams/{teamId}/parts/{partId}/adjust")
    suspend fun adjustTeamPart(
        @Path("teamId") teamId: String,
        @Path("partId") partId: String,
        @Body body: AdjustUserPartQuantityRequest,
    ): ApiResponse<UserPartDto>

    @GET("api/user-parts/{id}")
    suspend fun getUserPart(@Path("id") id: String): ApiResponse<UserPartDto>

    @POST("api/user-parts")
    suspend fun createUserPart(@Body body: CreateUserPartRequest): ApiResponse<UserPartDto>

    @PUT("api/user-parts/{id}")
    suspend fun updateUserPart(
        @Path("id") id: String,
        @Body body: UpdateUserPartRequest,
    ): ApiResponse<UserPartDto>

    /**
     * Removal here uses HTTP DELETE with no body.
     */
    @DELETE("api/user-parts/{id}")
    suspend fun deleteUserPart(@Path("id") id: String): ApiResponse<Any>

    @POST("api/user-parts/{id}/adjust")
    suspend fun adjustUserPart(
        @Path("id") id: String,
        @Body body: AdjustUserPartQuantityRequest,
    ): ApiResponse<UserPartDto>

    @POST("api/user-shares/submit")
    suspend fun submitUserShare(@Body body: SubmitUserShareRequest): ApiResponse<UserSharePostDto>

    /**
     * The share is addressed by note id in the path, with further details carried in
     * CancelUserShareRequest.
     */
    @POST("api/user-shares/cancel/by-note/{noteId}")
    suspend fun cancelUserShareByNote(
        @Path("noteId") noteId: String,
        @Body body: CancelUserShareRequest,
    ): ApiResponse<Any>

    @GET("api/client/membership/store")
    suspend fun membershipStore(): ApiResponse<MembershipStoreDto>

    @POST("api/client/membership/orders")
    suspend fun createMembershipOrder(@Body body: CreateMembershipOrderRequest): ApiResponse<CreateMembershipOrderResult>

    @GET("api/client/membership/orders/{orderId}")
    suspend fun membershipOrderStatus(@Path("orderId") orderId: String): ApiResponse<MembershipOrderStatusDto>

    @POST("api/client/membership/redeem")
    suspend fun redeemActivation(@Body body: RedeemActivationCodeRequest): ApiResponse<RedeemActivationCodeResult>

    @GET("api/client-files/upload-reward-codes")
    suspend fun uploadRewardCodes(): ApiResponse<UploadRewardActivationCodeListResponse>

    /**
     * sort defaults to the string "latest" and is always sent. Paging starts at page 1 with 30 per
     * page, and category is dropped when null.
     */
    @GET("api/learning-center/posts")
    suspend fun learningPosts(
        @Query("sort") sort: String = "latest",
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
        @Query("category") category: String? = null,
    ): ApiResponse<LearningCenterPostPageDto>

    @GET("api/learning-center/posts/search")
    suspend fun searchLearningPosts(
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
        @Query("category") category: String? = null,
    ): ApiResponse<LearningCenterPostPageDto>

    /**
     * id is encoded as one path segment, so learningPostDetail("mine") builds the same path as
     * myLearningPosts with no query, and "search" yields the path of searchLearningPosts.
     */
    @GET("api/learning-center/posts/{id}")
    suspend fun learningPostDetail(@Path("id") id: String): ApiResponse<LearningCenterPostDetailDto>

    @GET("api/learning-center/posts/mine")
    suspend fun myLearningPosts(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
        @Query("category") category: String? = null,
    ): ApiResponse<LearningCenterPostPageDto>

    /**
     * saveLearningDraft POSTs a new draft and updateLearningDraft PUTs to an existing draft id.
     * publishLearningDraft POSTs to the publish sub-path with no body. submitLearningPost sends
     * the same request type to the bare posts path.
     */
    @POST("api/learning-center/posts/draft")
    suspend fun saveLearningDraft(@Body body: CreateLearningCenterPostRequest): ApiResponse<LearningCenterPostDetailDto>

    @PUT("api/learning-center/posts/{id}/draft")
    suspend fun updateLearningDraft(
        @Path("id") id: String,
        @Body body: CreateLearningCenterPostRequest,
    ): ApiResponse<LearningCenterPostDetailDto>

    @POST("api/learning-center/posts/{id}/publish")
    suspend fun publishLearningDraft(@Path("id") id: String): ApiResponse<LearningCenterPostDetailDto>

    @POST("api/learning-center/posts")
    suspend fun submitLearningPost(@Body body: CreateLearningCenterPostRequest): ApiResponse<LearningCenterPostDetailDto>

    /**
     * boardFileId fills the path segment, and paging defaults to page 1 with 30 per page; both
     * paging values are always sent.
     */
    @GET("api/repair-cases/by-board/{boardFileId}")
    suspend fun repairCasesByBoard(
        @Path("boardFileId") boardFileId: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
    ): ApiResponse<RepairCasePageDto>

    /**
     * Only the board id is taken, with no paging, and a single list DTO comes back.
     */
    @GET("api/recommended-probes/by-board/{boardFileId}")
    suspend fun recommendedProbesByBoard(
        @Path("boardFileId") boardFileId: String,
    ): ApiResponse<BoardFileRecommendedProbeListDto>
}
