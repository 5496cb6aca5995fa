/*
 * Declares the app server's HTTP endpoints as a Retrofit interface: each method only describes a
 * request and returns a Call that the caller must enqueue or execute. @Path arguments fill the
 * braces in the URL template, @Field arguments become the form-encoded body of methods marked
 * @FormUrlEncoded, and @Query arguments are appended to the URL. Most endpoints are scoped to a
 * team through the {teamId} segment. Methods typed Call<Object> leave the response unbound to a
 * model, so their callers react only to success or failure.
 */
package com.talvevik.beep;

import com.talvevik.beep.model.AddCategoryResp;
import com.talvevik.beep.model.AddItemResp;
import com.talvevik.beep.model.AddTeamResp;
import com.talvevik.beep.model.BarcodeResp;
import com.talvevik.beep.model.BillingResp;
import com.talvevik.beep.model.DeletedResp;
import com.talvevik.beep.model.EnterpriseResp;
import com.talvevik.beep.model.InviteResp;
import com.talvevik.beep.model.JoinResp;
import com.talvevik.beep.model.LoginResp;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.model.TeamResp;
import com.talvevik.beep.model.VersionResp;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BeepAPI {
	/**
	 * Every path begins with a slash, so Retrofit resolves it against the host of the base URL and
	 * drops any path the base URL carries.
	 */
	@GET("/api/version")
	Call<VersionResp> version();

	/**
	 * The three login methods differ only in the provider segment of the URL and send the same
	 * four form fields; the token string is forwarded unchanged.
	 */
	@FormUrlEncoded
	@POST("/api/user/login/google")
	Call<LoginResp> loginGoogle(
			@Field("token") String token,
			@Field("tz") String tz,
			@Field("tz_offset") int tzOffset,
			@Field("version") int version
	);

	@FormUrlEncoded
	@POST("/api/user/login/kakao")
	Call<LoginResp> loginKakao(
			@Field("token") String token,
			@Field("tz") String tz,
			@Field("tz_offset") int tzOffset,
			@Field("version") int version
	);

	@FormUrlEncoded
	@POST("/api/user/login/fb")
	Call<LoginResp> loginFB(
			@Field("token") String token,
			@Field("tz") String tz,
			@Field("tz_offset") int tzOffset,
			@Field("version") int version
	);

	@GET("/api/team")
	Call<TeamResp> listTeam();

	/**
	 * GlobalData later reads the team's tz_offset back and treats it as seconds.
	 */
	@FormUrlEncoded
	@POST("/api/team")
	Call<AddTeamResp> addTeam(
			@Field("name") String name,
			@Field("tz") String tz,
			@Field("tz_offset") int tzOffset,
			@Field("version") int version
	);

	/**
	 * Posts to the same endpoint as join below, but leaves the response untyped.
	 */
	@FormUrlEncoded
	@POST("/api/team/join")
	Call<Object> teamJoin(
			@Field("code") String code
	);

	@FormUrlEncoded
	@POST("/api/team/join")
	Call<JoinResp> join(
			@Field("code") String code
	);

	@FormUrlEncoded
	@POST("/api/{teamId}/category")
	Call<AddCategoryResp> addCategory(
			@Path("teamId") Integer teamId,
			@Field("name") String name
	);

	/**
	 * Category and expiry data travel together as one string in the data field, built by the
	 * caller.
	 */
	@FormUrlEncoded
	@POST("/api/{teamId}/item/add-single")
	Call<AddItemResp> addItem(
			@Path("teamId") Integer teamId,
			@Field("barcode") String barcode,
			@Field("name") String name,
			@Field("photo_url") String photoUrl,
			@Field("data") String categoryAndExps
	);

	@POST("/api/{teamId}/member/invite")
	Call<InviteResp> inviteMember(
			@Path("teamId") Integer teamId
	);

	@GET("/api/{teamId}")
	Call<TeamInfoResp> teamInfo(
			@Path("teamId") Integer teamId
	);

	@GET("/api/{teamId}/billing")
	Call<BillingResp> listBilling(
			@Path("teamId") Integer teamId
	);

	@FormUrlEncoded
	@POST("/api/{teamId}/billing/promo")
	Call<Object> useCoupon(
			@Path("teamId") Integer teamId,
			@Field("promo_id") Integer couponId
	);

	@FormUrlEncoded
	@POST("/api/{teamId}/billing/android")
	Call<Object> applyPayment(
			@Path("teamId") Integer teamId,
			@Field("package_name") String packageName,
			@Field("sku") String sku,
			@Field("token") String purchaseToken
	);

	@DELETE("/api/user")
	Call<Object> deleteUser();

	@DELETE("/api/{teamId}/member/{memberId}")
	Call<Object> deleteMember(
			@Path("teamId") Integer teamId,
			@Path("memberId") Integer memberId
	);

	@FormUrlEncoded
	@PUT("/api/user")
	Call<Object> editUser(
			@Field("name") String name
	);

	@FormUrlEncoded
	@PUT("/api/user/profile")
	Call<Object> editUserProfileImage(
			@Field("profile_img") String profileImg
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/name")
	Call<Object> editTeamName(
			@Path("teamId") Integer teamId,
			@Field("name") String name
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/tz")
	Call<Object> editTeamTz(
			@Path("teamId") Integer teamId,
			@Field("tz") String tz,
			@Field("tz_offset") int tzOffset
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/version")
	Call<Object> editTeamVersion(
			@Path("teamId") Integer teamId,
			@Field("version") Integer version
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/enterprise")
	Call<Object> joinEnterprise(
			@Path("teamId") Integer teamId,
			@Field("enterprise_id") Integer enterpriseId,
			@Field("join_code") String joinCode
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/member/role/{memberId}")
	Call<Object> editMemberRole(
			@Path("teamId") Integer teamId,
			@Path("memberId") Integer memberId,
			@Field("role_type") Integer roleType
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/category/rank")
	Call<Object> editCategoryRank(
			@Path("teamId") Integer teamId,
			@Field("data") String categoryIds
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/category/{categoryId}")
	Call<Object> editCategory(
			@Path("teamId") Integer teamId,
			@Path("categoryId") Integer categoryId,
			@Field("name") String name,
			@Field("day_offset") Integer dayOffset
	);

	/**
	 * Retrofit leaves a form field out of the body when its argument is null, so a null here sends
	 * no field of that name rather than an empty one.
	 */
	@FormUrlEncoded
	@PUT("/api/{teamId}/item/{itemId}")
	Call<Object> editItem(
			@Path("teamId") Integer teamId,
			@Path("itemId") Integer itemId,
			@Field("name") String name,
			@Field("photo_url") String photoUrl,
			@Field("expiration") String expiration,
			@Field("category_id") Integer categoryId,
			@Field("memo") String memo
	);

	@FormUrlEncoded
	@PUT("/api/{teamId}/push")
	Call<Object> editPush(
			@Path("teamId") Integer teamId,
			@Field("push") Integer push,
			@Field("time_offsets") String offsets
	);

	@DELETE("/api/{teamId}/category/{categoryId}")
	Call<Object> deleteCategory(
			@Path("teamId") Integer teamId,
			@Path("categoryId") Integer categoryId
	);

	/**
	 * Several items are deleted in one POST with their ids in a single form field, while a
	 * category or member is removed by DELETE with the id in the path.
	 */
	@FormUrlEncoded
	@POST("/api/{teamId}/item/delete")
	Call<Object> deleteItems(
			@Path("teamId") Integer teamId,
			@Field("ids") String ids
	);

	@GET("/api/{teamId}/item/deleted")
	Call<DeletedResp> listDeleted(
			@Path("teamId") Integer teamId
	);

	/**
	 * PUT with no body; only the path ids identify the item to restore.
	 */
	@PUT("/api/{teamId}/item/{itemId}/restore")
	Call<Object> restoreItem(
			@Path("teamId") Integer teamId,
			@Path("itemId") Integer itemId
	);

	/**
	 * Renames by barcode rather than by item id.
	 */
	@FormUrlEncoded
	@PUT("/api/{teamId}/item/name")
	Call<Object> editItemName(
			@Path("teamId") Integer teamId,
			@Field("barcode") String barcode,
			@Field("name") String name
	);

	/**
	 * The barcode goes into the query string, which Retrofit URL-encodes.
	 */
	@GET("/api/{teamId}/barcode")
	Call<BarcodeResp> findBarcode(
			@Path("teamId") Integer teamId,
			@Query("barcode") String barcode
	);

	/**
	 * The fixed xlsx=1 query is part of the URL template; the reply is kept as a raw ResponseBody,
	 * which the caller must read and close.
	 */
	@GET("/api/{teamId}/item/excel?xlsx=1")
	Call<ResponseBody> downloadExcel(
			@Path("teamId") Integer teamId
	);

	@FormUrlEncoded
	@POST("/api/push/token")
	Call<Object> pushToken(
			@Field("token") String token,
			@Field("platform") String platform
	);

	@GET("/api/enterprise")
	Call<EnterpriseResp> listEnterprise();
}
