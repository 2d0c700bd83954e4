/*
 * Converts a loosely shaped bootstrap JSONObject into the typed models the marketing screens use:
 * inspiration categories and templates, music and background tracks, uploaded assets, people,
 * actors, voice and portrait resources, production tasks and finished works. The object holds no
 * state, so each public method reads only the JSONObject it is given and can be called in any
 * order. One exception is withReviewedInspirationMedia, which writes poster and video values into
 * the bootstrap in place; it must run before templates() for those values to appear. Almost every
 * field goes through the private readers text, integer, positiveInteger and boolean. Each reader
 * takes several alternative key names, returns the first usable value and falls back to a default,
 * so a missing or oddly named field usually gives a placeholder rather than an error. tasks() and
 * works() call templates() again and pass the resulting list to sourceTemplate, which matches each
 * job to the template it was made from.
 */
package com.elvozo.app.nativeapp.marketing

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the bootstrap JSON into the app's typed UI models.
 */
internal object NativeMarketingJsonMapper {
    /**
     * Uses a reviewed catalog to replace the poster and video of every bootstrap template, and
     * returns the same bootstrap instance after changing it. It throws IllegalArgumentException in
     * four cases: the schema tag differs, the catalog is empty, a template has no catalog entry,
     * or that entry lacks a poster or video. Templates are changed one at a time with nothing
     * rolled back, so after a failure part way through, the templates before it already carry
     * their new media.
     */
    fun withReviewedInspirationMedia(
        bootstrap: JSONObject,
        reviewedCatalog: JSONObject,
    ): JSONObject {
        // The check compares exact strings, and optString gives an empty string when the key is
        // missing, so a catalog with no schemaVersion fails here before any template is touched.
        require(
            reviewedCatalog.optString("schemaVersion") == "inspiration-catalog-v1",
        ) { "客户端灵感目录协议无效" };
        // The lookup key is the pair (id, version), read only from the plain "id" and "version"
        // keys of each catalog entry. When two entries share a pair, associateBy keeps the later
        // one. An entry with a blank id still gets a key whose first half is empty, and non-object
        // array elements are skipped by objects().
        val catalog =
            objects(
                    reviewedCatalog.optJSONArray("templates"),
                )
                .associateBy {
                    text(
                        it,
                        "id",
                    ) to text(
                        it,
                        "version",
                    )
                };
        // The emptiness check runs after keying, so a catalog whose templates array is missing or
        // holds only non-objects is rejected here.
        require(
            catalog.isNotEmpty(),
        ) { "客户端灵感目录为空" };
        // On the bootstrap side the id and version may also come from "templateId" and
        // "templateVersion". A blank version becomes "1", the same default templates() uses, so
        // {"templateId":"a"} is looked up as ("a","1") and needs a catalog entry whose version is
        // "1".
        objects(
                bootstrap.optJSONArray(
                    "inspirationTemplates",
                ),
            )
            .forEach { template ->
                val key =
                    text(
                        template,
                        "id",
                        "templateId",
                    ) to
                        text(
                            template,
                            "version",
                            "templateVersion",
                        ).ifBlank { "1" };
                // A template that is not in the reviewed catalog fails the whole call. The message
                // carries both halves of the key so the missing pair can be identified.
                val reviewed =
                    requireNotNull(
                        catalog[key],
                    ) {
                        "客户端尚未收录模板 ${key.first} ${key.second}，请升级应用"
                    };
                // text() trims, so a whitespace-only poster or video counts as blank and fails the
                // completeness check below.
                val poster = text(reviewed, "poster");
                val video = text(reviewed, "video");
                require(poster.isNotBlank() && video.isNotBlank()) { "客户端模板媒体目录不完整：${key.first}" };
                // put overwrites any existing poster or video. templates() reads "poster" and
                // "video" before its other media keys and before the preview object, so these
                // reviewed values take priority after this call.
                template.put(
                    "poster",
                    poster,
                ).put(
                    "video",
                    video,
                );
            };
        // The return value is the input object itself, which makes it easy to chain into the other
        // mappers.
        return bootstrap;
    }

    /**
     * Builds the category tabs in one of two ways. If the bootstrap has an inspirationCategories
     * array, only that array is used, even when it is empty, and the result may then be an empty
     * list. Otherwise the categories come from the templates: first a "recommended" entry counting
     * hot templates, then one entry per distinct categoryId in the order templates first use it.
     */
    fun categories(
        bootstrap: JSONObject,
    ): List<NativeMarketingIdeaCategory> {
        // The templates are parsed once and reused for every count in both branches. Parsing them
        // can throw when a template's speech rate is invalid (see mapTemplateSpeechRate), so that
        // error also leaves categories().
        val templates =
            templates(bootstrap);
        val declaredArray =
            categoryArray(
                bootstrap,
            );
        // The test is for the array being present, not for it having entries. A declared empty
        // array returns an empty list, with no derived fallback and no "recommended" entry.
        if (declaredArray !=
            null
        ) {
            return objects(
                declaredArray,
            )
                .mapNotNull {
                    val label =
                        text(
                            it,
                            "label",
                            "name",
                            "title",
                        );
                    // When an entry has a label but no id, the label is used as the id, so
                    // {"name":"X"} gives a category with id "X" whose count matches templates with
                    // categoryId "X".
                    val id =
                        text(
                            it,
                            "id",
                            "categoryId",
                        ).ifBlank {
                            label
                        };
                    // Entries with neither an id nor any label key are dropped.
                    if (id.isBlank()) return@mapNotNull null;
                    // Both "recommended" and "hot" count templates flagged hot. Any other id
                    // counts templates whose categoryId is exactly equal to it; the comparison is
                    // case-sensitive.
                    val actualCount =
                        if (id ==
                            "recommended" ||
                            id == "hot"
                        ) {
                            templates.count {
                                it.hot
                            }
                        } else {
                            templates.count {
                                it.categoryId ==
                                    id
                            }
                        };
                    // A declared count wins whenever integer() can read it, and negatives become
                    // zero. For example "count":-3 gives 0, "count":"7" gives 7, and a missing
                    // count gives the number of matching templates. A blank label falls back to a
                    // fixed hot label for the two hot ids and to a generic label otherwise.
                    NativeMarketingIdeaCategory(
                        id = id,
                        label = label.ifBlank { if (id == "recommended" || id == "hot") "热门" else "其他" },
                        count = integer(it, "count")?.coerceAtLeast(0) ?: actualCount,
                    )
                };
        };
        // First label seen for each category, in template order.
        val labels =
            linkedMapOf<String, String>();
        // inspirationCategories is absent in this branch, so categoryLabels() returned an empty
        // map. Each label is therefore the template's own categoryLabel, or failing that its
        // categoryId, or the fixed label used for "uncategorized".
        templates.forEach {
            labels.putIfAbsent(
                it.categoryId,
                it.categoryLabel,
            )
        };
        // The recommended entry is always added first, even when no template is hot, in which case
        // its count is zero.
        return buildList {
            add(
                NativeMarketingIdeaCategory(
                    "recommended",
                    "热门",
                    templates.count {
                        it.hot
                    },
                ),
            );
            // Each derived category counts by exact categoryId match, so the derived counts always
            // agree with the templates list.
            labels
                .forEach { (id, label) ->
                    add(
                        NativeMarketingIdeaCategory(
                            id,
                            label,
                            templates.count {
                                it.categoryId ==
                                    id
                            },
                        ),
                    );
                };
        };
    }

    /**
     * Maps the musicPreferences array into options. An entry needs a non-blank "id" or "value",
     * otherwise it is dropped. The label falls back to the id, and the description may be empty.
     */
    fun musicPreferences(
        bootstrap: JSONObject,
    ): List<NativeMarketingMusicOption> =
        objects(
            arrayValue(
                bootstrap,
                "musicPreferences",
            ),
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                        "value",
                    );
                if (
                    id.isBlank()
                ) {
                    null
                } else {
                    NativeMarketingMusicOption(
                        id,
                        text(
                            it,
                            "label",
                            "name",
                        ).ifBlank {
                            id
                        },
                        text(
                            it,
                            "description",
                            "summary",
                        ),
                    )
                }
            };

    /**
     * Maps the bgmCatalog array into tracks. Entries without an id are dropped and a blank title
     * falls back to the id.
     */
    fun bgmCatalog(
        bootstrap: JSONObject,
    ): List<NativeMarketingBgmTrack> =
        objects(
            arrayValue(
                bootstrap,
                "bgmCatalog",
            ),
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                    );
                if (
                    id.isBlank()
                ) {
                    null
                } else {
                    // duration and startSeconds use optDouble with 0.0 as the fallback for missing
                    // or non-numeric values. takeIf(isFinite) then turns NaN or infinity into 0.0,
                    // and negatives are clamped to 0.0, so -4.5 becomes 0.0 and 12.3 stays 12.3.
                    // hasVocals is non-null only when the JSON value is a real boolean; a string
                    // "true" gives null.
                    NativeMarketingBgmTrack(
                        id = id,
                        title = text(
                            it,
                            "title",
                            "name",
                        ).ifBlank { id },
                        categoryLabel = text(
                            it,
                            "categoryLabel",
                            "category",
                        ),
                        durationSeconds = it
                            .optDouble(
                                "duration",
                                0.0,
                            )
                            .takeIf(
                                Double::isFinite,
                            )
                            ?.coerceAtLeast(
                                0.0,
                            ) ?: 0.0,
                        source = text(
                            it,
                            "source",
                        ),
                        hasVocals = it
                            .opt(
                                "hasVocals",
                            )
                            as? Boolean,
                        startSeconds = it
                            .optDouble(
                                "startSeconds",
                                0.0,
                            )
                            .takeIf(
                                Double::isFinite,
                            )
                            ?.coerceAtLeast(
                                0.0,
                            ) ?: 0.0,
                    )
                }
            };

    /**
     * Maps the bgmAssets array into assets uploaded by the user. Entries without an id are
     * dropped, a blank name becomes a fixed default, and the duration is cleaned the same way as
     * in bgmCatalog.
     */
    fun bgmAssets(
        bootstrap: JSONObject,
    ): List<NativeMarketingBgmAsset> =
        objects(
            arrayValue(
                bootstrap,
                "bgmAssets",
            ),
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                    );
                if (
                    id.isBlank()
                ) {
                    null
                } else {
                    NativeMarketingBgmAsset(
                        id,
                        text(
                            it,
                            "name",
                            "originalName",
                        ).ifBlank {
                            "我的音乐"
                        },
                        it.optDouble(
                            "duration",
                            0.0,
                        )
                            .takeIf(
                                Double::isFinite,
                            )
                            ?.coerceAtLeast(
                                0.0,
                            ) ?: 0.0,
                    )
                }
            };

    /**
     * Main template mapper, used directly and also by categories(), tasks() and works(). An entry
     * needs only an id ("id" or "templateId") to be kept. Every other field has a fallback, so
     * incomplete templates still appear with placeholder text and a default 15-second length. The
     * speech-rate step can throw, and that error ends the whole call.
     */
    fun templates(
        bootstrap: JSONObject,
    ): List<NativeMarketingTemplate> {
        // The declared category labels are read once and used only to fill in categoryLabel for
        // templates that do not carry one.
        val labels =
            categoryLabels(
                bootstrap,
            );
        return objects(
            templateArray(
                bootstrap,
            ),
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                        "templateId",
                    );
                if (
                    id.isBlank()
                ) {
                    null
                } else {
                    // A blank category becomes "uncategorized". That value then flows into the
                    // category label default and into the sceneId default below.
                    val categoryId =
                        text(
                            it,
                            "categoryId",
                            "category",
                        ).ifBlank {
                            "uncategorized"
                        };
                    // The optional preview object is used only as a fallback source for the poster
                    // and the video.
                    val preview =
                        objectValue(
                            it,
                            "preview",
                        );
                    // The raw summary is kept, possibly blank, because defaultPrompt must know
                    // whether a real summary exists. The fixed summary text below is applied only
                    // to the summary field itself.
                    val summary =
                        text(
                            it,
                            "summary",
                            "description",
                        );
                    // durationSeconds goes through positiveInteger, so zero, a negative or an
                    // unparseable value gives 15, and a fractional "12.9" is truncated to 12. hot
                    // is true when either "hot" or "recommended" is truthy by boolean()'s rules.
                    NativeMarketingTemplate(
                        id = id,
                        version = text(
                            it,
                            "version",
                            "templateVersion",
                        ).ifBlank {
                            "1"
                        },
                        title = text(
                            it,
                            "title",
                            "name",
                        ).ifBlank {
                            "未命名模板"
                        },
                        business = text(
                            it,
                            "business",
                            "lottery",
                        ).ifBlank {
                            "福彩"
                        },
                        style = text(
                            it,
                            "style",
                            "tone",
                        ).ifBlank {
                            "真实门店短视频"
                        },
                        summary = summary.ifBlank {
                            "按固定结构生成门店短视频"
                        },
                        durationSeconds = positiveInteger(
                            it,
                            "durationSeconds",
                            "duration",
                        ) ?: 15,
                        categoryId = categoryId,
                        categoryLabel = text(
                            it,
                            "categoryLabel",
                        ).ifBlank {
                            // Label order: the template's own categoryLabel, then the declared
                            // category label for its id, then a fixed label for "uncategorized",
                            // and finally the raw categoryId.
                            labels[categoryId]
                                ?: if (categoryId == "uncategorized") "其他" else categoryId
                        },
                        hot = boolean(
                            it,
                            "hot",
                        ) || boolean(
                            it,
                            "recommended",
                        ),
                        posterPath = text(
                            it,
                            "poster",
                            "posterPath",
                            "coverUrl",
                            "thumbnailUrl",
                        ).ifBlank {
                            // Poster order: four top-level keys first, then the preview object's
                            // "poster", "cover" or "thumbnail".
                            text(
                                preview,
                                "poster",
                                "cover",
                                "thumbnail",
                            )
                        },
                        videoPath = text(
                            it,
                            "video",
                            "videoPath",
                            "previewVideo",
                        ).ifBlank {
                            // The video falls back to the preview object's "video" and then its
                            // "url".
                            text(
                                preview,
                                "video",
                                "url",
                            )
                        },
                        materialHint = text(
                            it,
                            "materialHint",
                            "needs",
                        ).ifBlank {
                            "AI 自动匹配所需素材"
                        },
                        prompt = text(
                            it,
                            "prompt",
                            "copy",
                        ).ifBlank {
                            // With no explicit prompt or copy, the prompt is built from the
                            // editable field defaults, then the raw summary, then the title (see
                            // defaultPrompt).
                            defaultPrompt(
                                it,
                                summary,
                            )
                        },
                        sceneId = text(
                            it,
                            "sceneId",
                        ).ifBlank {
                            // The scene id defaults to the category id after the "uncategorized"
                            // substitution, so a template with no category gets sceneId
                            // "uncategorized".
                            categoryId
                        },
                        editableFields = mapEditableFields(
                            it,
                        ),
                        materialSlots = mapMaterialSlots(
                            it,
                        ),
                        personRequirement = mapPersonRequirement(
                            it,
                        ),
                        quota = mapTemplateQuota(
                            it,
                        ),
                        speechRate = mapTemplateSpeechRate(
                            it,
                        ),
                    )
                }
            };
    }

    /**
     * Maps uploaded assets and merges in the caller's current selection. The position in
     * selectedIds gives each asset a 1-based selectionIndex. Selected ids with no matching asset
     * become MISSING placeholders. The result is sorted by the stableOrder rule at the end.
     */
    fun assets(
        bootstrap: JSONObject,
        selectedIds: List<String> = emptyList(),
        stableOrder: Boolean = false,
    ): List<NativeMarketingAsset> {
        // Example: ["b","a"] gives b→1 and a→2. If an id appears twice, toMap keeps the later
        // position, so ["a","b","a"] gives a→3.
        val orderByUpload =
            selectedIds
                .mapIndexed {
                    index,
                    id,
                    ->
                    id to index + 1
                }
                .toMap();
        // resourceArray accepts either a bare array under "assets" or an object that wraps the
        // array under "assets", "items" or "records".
        val mapped =
            objects(
                resourceArray(
                    bootstrap,
                    "assets",
                ),
            )
                .mapNotNull {
                    val id =
                        text(
                            it,
                            "id",
                            "assetId",
                            "uploadId",
                        );
                    if (
                        id.isBlank()
                    ) {
                        null
                    } else {
                        // Several fields fall back to this "meta" object when the top-level key is
                        // blank. objectValue returns null when meta is absent or not an object,
                        // and text() treats null as empty.
                        val metadata =
                            objectValue(
                                it,
                                "meta",
                            );
                        // kind is lowercased. previewPath uses mediaText, which also accepts "url"
                        // and "video", while previewUrl reads only "url". An asset flagged
                        // "selected" but missing from selectedIds counts as selected yet has a
                        // null selectionIndex. durationSeconds takes the top-level "duration" if
                        // it is finite, otherwise meta "duration", otherwise meta
                        // "durationSeconds", and finally 0.0.
                        NativeMarketingAsset(
                            id = id,
                            name = text(
                                it,
                                "displayName",
                                "name",
                                "title",
                                "fileName",
                            ).ifBlank {
                                "未命名素材"
                            },
                            kind = text(
                                it,
                                "kind",
                                "type",
                                "assetType",
                                "mediaType",
                            ).ifBlank {
                                "file"
                            }.lowercase(),
                            previewPath = mediaText(
                                it,
                            ).ifBlank {
                                mediaText(
                                    metadata,
                                )
                            },
                            selected = orderByUpload.containsKey(
                                id,
                            ) || boolean(
                                it,
                                "selected",
                            ),
                            statusLabel = text(
                                it,
                                "statusLabel",
                            ).ifBlank {
                                // With no explicit statusLabel, the raw status is sent through
                                // assetStatus and given that category's fixed label. Unrecognised
                                // statuses are shown as they are.
                                statusLabel(
                                    text(
                                        it,
                                        "status",
                                        "state",
                                    ),
                                )
                            },
                            mimeType = text(
                                it,
                                "mimeType",
                                "contentType",
                            )
                                .ifBlank {
                                    // The MIME type has any parameters removed and is normalised,
                                    // so "Image/JPEG; charset=x" becomes "image/jpeg". The
                                    // top-level key wins over meta.
                                    text(
                                        metadata,
                                        "mimeType",
                                        "contentType",
                                    )
                                }
                                .substringBefore(
                                    ';',
                                )
                                .trim()
                                .lowercase(),
                            status = assetStatus(
                                text(
                                    it,
                                    "status",
                                    "state",
                                ),
                            ),
                            selectionOrder = orderByUpload[id],
                            analysisSummary = text(
                                metadata,
                                "analysisSummary",
                                "summary",
                            ),
                            errorMessage = text(
                                it,
                                "errorMessage",
                                "error",
                            ).ifBlank {
                                // The error message prefers the top-level "errorMessage" or
                                // "error" string over meta. A JSON object stored under "error"
                                // reads as blank, because scalarText returns an empty string for
                                // objects.
                                text(
                                    metadata,
                                    "errorMessage",
                                    "error",
                                )
                            },
                            rightsConfirmed = boolean(
                                metadata,
                                "rightsConfirmed",
                            ) || boolean(
                                it,
                                "rightsConfirmed",
                            ),
                            thirdPartyFace = (
                                text(
                                    it,
                                    "thirdPartyFace",
                                ).ifBlank {
                                    // The third-party face flag is read top-level first, then from
                                    // meta, defaults to "UNKNOWN", and is uppercased. The two
                                    // consent-style booleans just above are true if either level
                                    // says so.
                                    text(metadata, "thirdPartyFace")
                                }.ifBlank { "UNKNOWN" }
                            ).uppercase(),
                            thirdPartyConsent = boolean(
                                it,
                                "thirdPartyConsent",
                            ) || boolean(
                                metadata,
                                "thirdPartyConsent",
                            ),
                            durationSeconds = it
                                .optDouble(
                                    "duration",
                                    Double.NaN,
                                )
                                .takeIf(
                                    Double::isFinite,
                                )
                                ?: metadata?.optDouble(
                                    "duration",
                                    metadata.optDouble(
                                        "durationSeconds",
                                        0.0,
                                    ),
                                )
                                    ?.takeIf(Double::isFinite)
                                ?: 0.0,
                            storageStatus = text(
                                it,
                                "storageStatus",
                            ).ifBlank {
                                text(
                                    metadata,
                                    "storageStatus",
                                )
                            },
                            createdAt = text(
                                it,
                                "createdAt",
                                "createdTime",
                                "uploadedAt",
                            ).ifBlank {
                                // The creation time checks three top-level keys, then two meta
                                // keys, and may end up empty.
                                text(
                                    metadata,
                                    "createdAt",
                                    "createdTime",
                                )
                            },
                        )
                    }
                }
                .toMutableList();
        // The set of ids that came back from the bootstrap decides which selected ids need
        // placeholders.
        val knownIds =
            mapped
                .mapTo(
                    mutableSetOf(),
                ) {
                    it.id
                };
        // Selected ids whose asset no longer exists are kept as missing placeholders.
        mapped.addAll(
            selectedIds
                .filterNot(
                    knownIds::contains,
                )
                .map {
                    // Placeholders keep selected = true and their original selectionIndex so they
                    // stay in place among the selection. Their MISSING status and fixed messages
                    // ask the user to deselect them.
                    NativeMarketingAsset(
                        id = it,
                        name = "已失效素材",
                        kind = "file",
                        previewPath = "",
                        selected = true,
                        statusLabel = "原文件已失效",
                        status = NativeMarketingAssetStatus.MISSING,
                        selectionOrder = orderByUpload[it],
                        errorMessage = "素材原文件已失效，请移出本次选择后重新上传",
                    )
                },
        );
        // With stableOrder, assets are sorted by selection position, with unselected ones last
        // through Int.MAX_VALUE, then by name, then by id. This gives the same order whatever
        // order the input array had.
        return if (stableOrder) {
            mapped
                .sortedWith(
                    compareBy<NativeMarketingAsset> {
                        it.selectionOrder ?: Int.MAX_VALUE
                    }
                        .thenBy {
                            it.name
                        }
                        .thenBy {
                            it.id
                        },
                )
        } else {
            // Without stableOrder, selected items come first, because false sorts before true on
            // !selected, and are then ordered by selectionIndex. sortedWith is stable, so
            // unselected assets keep their source order and placeholders follow mapped entries
            // that rank the same.
            mapped
                .sortedWith(
                    compareBy<NativeMarketingAsset> {
                        !it.selected
                    }
                        .thenBy {
                            it.selectionOrder ?: Int.MAX_VALUE
                        },
                )
        };
    }

    /**
     * This overload takes a set, and the set's iteration order becomes the selection order, so a
     * LinkedHashSet keeps its insertion order as selectionIndex.
     */
    fun assets(
        bootstrap: JSONObject,
        selectedIds: Set<String>,
        stableOrder: Boolean = false,
    ): List<NativeMarketingAsset> =
        assets(
            bootstrap,
            selectedIds.toList(),
            stableOrder,
        );

    /**
     * Maps the people list and marks those the draft refers to as selected. The draft defaults to
     * the bootstrap's own "draft" object, or an empty object when there is none.
     */
    fun profiles(
        bootstrap: JSONObject,
        draft: JSONObject =
            objectValue(
                bootstrap,
                "draft",
            )
                ?: JSONObject(),
    ): List<NativeMarketingProfile> {
        // Single-id keys contribute one id each when they are non-blank. The two list keys
        // contribute every non-blank scalar in their arrays. A list key holding a non-array
        // contributes nothing.
        val selected =
            buildSet {
                listOf(
                    "realProfileId",
                    "voiceProfileId",
                    "cloneId",
                    "leadActorId",
                ).forEach {
                    text(
                        draft,
                        it,
                    )
                        .takeIf(String::isNotBlank)
                        ?.let(::add)
                };
                listOf(
                    "supportingRealProfileIds",
                    "profileIds",
                ).forEach {
                    strings(
                        draft.opt(it),
                    ).forEach(::add)
                };
            };
        // The source array is chosen by profileArray: "profiles" as an array, or as an object
        // wrapping "profiles" or "items", or else "realProfiles".
        return objects(
            profileArray(
                bootstrap,
            ),
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                        "profileId",
                        "enrollmentId",
                    );
                if (
                    id.isBlank()
                ) {
                    null
                } else {
                    val metadata =
                        objectValue(
                            it,
                            "meta",
                        );
                    NativeMarketingProfile(
                        id = id,
                        name = text(
                            it,
                            "name",
                            "profileName",
                            "title",
                        ).ifBlank {
                            "未命名人物"
                        },
                        kind = text(
                            it,
                            "kind",
                            "type",
                            "profileType",
                        ).ifBlank {
                            "person"
                        }.lowercase(),
                        previewPath = mediaText(
                            it,
                        ).ifBlank {
                            mediaText(
                                metadata,
                            )
                        },
                        selected = id in selected || boolean(
                            it,
                            "selected",
                        ),
                        statusLabel = text(
                            it,
                            "statusLabel",
                        ).ifBlank {
                            // With no explicit statusLabel, the status comes from "status", then
                            // "enrollmentStatus", then meta "status", and profileStatusLabel turns
                            // it into a label. Unknown values are shown as they are.
                            profileStatusLabel(
                                text(
                                    it,
                                    "status",
                                    "enrollmentStatus",
                                )
                                    .ifBlank {
                                        text(
                                            metadata,
                                            "status",
                                        )
                                    },
                            )
                        },
                    )
                }
            };
    }

    /**
     * Maps actors. Entries without "id" or "actorId" are dropped. The detail line is made from
     * persona, relation and fixed notes for a bound portrait or voice. The last field is true when
     * "isDefaultLead" is truthy or "role" equals "owner", ignoring case.
     */
    fun actors(
        bootstrap: JSONObject,
    ): List<NativeMarketingActor> =
        objects(
            resourceArray(
                bootstrap,
                "actors",
            ),
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                        "actorId",
                    );
                if (
                    id.isBlank()
                ) {
                    null
                } else {
                    // Only non-blank parts are joined with " · ". An actor with none of the four
                    // parts gets a fixed hint instead of an empty detail line.
                    val details =
                        listOfNotNull(
                            text(
                                it,
                                "persona",
                            )
                                .takeIf(
                                    String::isNotBlank,
                                ),
                            text(
                                it,
                                "relation",
                            )
                                .takeIf(
                                    String::isNotBlank,
                                ),
                            if (
                                text(
                                    it,
                                    "portraitId",
                                )
                                    .isNotBlank()
                            ) {
                                "已绑定人物照片"
                            } else {
                                null
                            },
                            if (
                                text(
                                    it,
                                    "voiceId",
                                )
                                    .isNotBlank()
                            ) {
                                "已绑定声音"
                            } else {
                                null
                            },
                        )
                            .joinToString(
                                " · ",
                            );
                    NativeMarketingActor(
                        id,
                        text(
                            it,
                            "name",
                            "title",
                        ).ifBlank {
                            "未命名演员"
                        },
                        details.ifBlank {
                            "可绑定人物照片和声音，用于后续创作"
                        },
                        boolean(
                            it,
                            "rightsConfirmed",
                        ),
                        boolean(
                            it,
                            "isDefaultLead",
                        ) || text(
                            it,
                            "role",
                        )
                            .equals(
                                "owner",
                                true,
                            ),
                    )
                }
            };

    /**
     * Builds the voice and portrait resource list in two parts: cloud real profiles mapped by
     * realProfileResource, then local assets of kind portrait, voice or clone. Cloud entries
     * always come first.
     */
    fun profileResources(
        bootstrap: JSONObject,
    ): List<NativeMarketingProfileResource> {
        val cloudRealProfiles =
            objects(
                resourceArray(
                    bootstrap,
                    "realProfiles",
                ),
            );
        // Gathers every non-blank uploadId from the asset lists of all cloud profiles. These ids
        // are used below to hide duplicate local portraits.
        val cloudImageUploadIds =
            cloudRealProfiles
                .flatMap {
                    objects(
                        it.optJSONArray(
                            "assets",
                        ),
                    )
                }
                .mapNotNullTo(
                    mutableSetOf(),
                ) {
                    text(
                        it,
                        "uploadId",
                    )
                        .takeIf(
                            String::isNotBlank,
                        )
                };
        // Cloud profiles with no "profileId" or "id" are dropped by realProfileResource returning
        // null.
        val cloudResources =
            cloudRealProfiles
                .mapNotNull(
                    ::realProfileResource,
                );
        val localResources =
            objects(
                resourceArray(
                    bootstrap,
                    "assets",
                ),
            )
                .mapNotNull {
                    // kind is read only from "kind" or "type" and lowercased. Assets whose kind is
                    // outside the three resource kinds are skipped, so an asset typed only through
                    // "assetType" never appears here.
                    val kind =
                        text(
                            it,
                            "kind",
                            "type",
                        )
                            .lowercase();
                    if (
                        kind !in
                        setOf(
                            "portrait",
                            "voice",
                            "clone",
                        )
                    ) {
                        null
                    } else {
                        // The id may also come from "profileId". A blank id drops the entry.
                        val id =
                            text(
                                it,
                                "id",
                                "assetId",
                                "profileId",
                            );
                        // Portraits already uploaded to a cloud profile are listed there instead.
                        if (
                            id.isBlank() ||
                            (kind == "portrait" && id in cloudImageUploadIds)
                        ) {
                            null
                        } else {
                            val metadata =
                                objectValue(
                                    it,
                                    "meta",
                                );
                            // Portraits whose meta assetClass is "ai-portrait", ignoring case, are
                            // left out of this list.
                            if (
                                kind == "portrait" && text(
                                    metadata,
                                    "assetClass",
                                ).equals(
                                    "ai-portrait",
                                    true,
                                )
                            ) {
                                null
                            } else {
                                val identityStatus =
                                    text(
                                        metadata,
                                        "identityStatus",
                                        "enrollmentStatus",
                                    );
                                val status =
                                    text(
                                        it,
                                        "status",
                                        "state",
                                    );
                                // Both "voice" and "clone" are treated as voice resources. The
                                // only other kind that reaches this point is "portrait".
                                val voiceUse =
                                    kind in
                                        setOf(
                                            "voice",
                                            "clone",
                                        );
                                // A voice resource is identified by its meta voiceId or cloneId
                                // when one exists, and by the asset id otherwise. Portraits always
                                // use the asset id.
                                val actualVoiceId =
                                    if (
                                        voiceUse
                                    ) {
                                        text(
                                            metadata,
                                            "voiceId",
                                            "cloneId",
                                        )
                                            .ifBlank {
                                                id
                                            }
                                    } else {
                                        id
                                    };
                                // The persona sample status is uppercased and only meaningful for
                                // voices. personaReady is true only for a voice whose sample
                                // status is exactly "READY".
                                val personaSampleStatus =
                                    if (
                                        voiceUse
                                    ) {
                                        text(
                                            metadata,
                                            "personaSampleStatus",
                                        )
                                            .uppercase()
                                    } else {
                                        ""
                                    };
                                val personaReady =
                                    voiceUse &&
                                        personaSampleStatus ==
                                        "READY";
                                // The clone preview status is passed through uppercased for voices
                                // and left empty for portraits.
                                val previewStatus =
                                    if (
                                        voiceUse
                                    ) {
                                        text(
                                            metadata,
                                            "clonePreviewStatus",
                                        )
                                            .uppercase()
                                    } else {
                                        ""
                                    };
                                // A portrait counts as needing re-upload when meta
                                // reuploadRequired is truthy, or when meta contains an
                                // "enrollable" key whose value is not truthy. {"enrollable":false}
                                // gives true, {} gives false, and a missing meta gives false
                                // because the comparison with true fails on null.
                                val metadataPortrait =
                                    !voiceUse && (
                                        boolean(
                                            metadata,
                                            "reuploadRequired",
                                        ) ||
                                            metadata?.takeIf {
                                                it.has("enrollable")
                                            }
                                                ?.let {
                                                    !boolean(
                                                        metadata,
                                                        "enrollable",
                                                    )
                                                } ==
                                            true
                                        );
                                // Voices read their preview only from meta clonePreviewUrl or
                                // previewUrl, never from the asset's own url. Portraits check
                                // seven image keys on the asset, then the same keys on meta.
                                val resolvedPreviewUrl =
                                    if (
                                        voiceUse
                                    ) {
                                        text(
                                            metadata,
                                            "clonePreviewUrl",
                                            "previewUrl",
                                        )
                                    } else {
                                        text(
                                            it,
                                            "previewPath",
                                            "previewUrl",
                                            "thumbnailUrl",
                                            "portraitUrl",
                                            "avatarUrl",
                                            "imageUrl",
                                            "url",
                                        )
                                            .ifBlank {
                                                text(
                                                    metadata,
                                                    "previewPath",
                                                    "previewUrl",
                                                    "thumbnailUrl",
                                                    "portraitUrl",
                                                    "avatarUrl",
                                                    "imageUrl",
                                                    "url",
                                                )
                                            }
                                    };
                                val hasResolvedPreview =
                                    resolvedPreviewUrl
                                        .isNotBlank();
                                // A voice counts as ready if any of these holds: a ready persona
                                // sample, synthesisVerified, a voice or clone id in meta, or an
                                // identityStatus of "READY" in any case. A portrait counts as
                                // ready only on identityStatus.
                                val identityReady =
                                    if (
                                        voiceUse
                                    ) {
                                        personaReady ||
                                            boolean(
                                                metadata,
                                                "synthesisVerified",
                                            ) ||
                                            text(
                                                metadata,
                                                "voiceId",
                                                "cloneId",
                                            ).isNotBlank() ||
                                            identityStatus.equals(
                                                "READY",
                                                true,
                                            )
                                    } else {
                                        identityStatus.equals(
                                            "READY",
                                            true,
                                        )
                                    }
                                // Only voices get a normalised status. Portraits get an empty
                                // string, so none of the status-specific branches below match
                                // them.
                                val normalizedStatus =
                                    if (
                                        voiceUse
                                    ) {
                                        status.uppercase()
                                    } else {
                                        ""
                                    };
                                // portraitReady is true only for voice entries whose identity is
                                // ready, so local portraits are never ready here. For those,
                                // readiness comes only from the cloud profile list.
                                NativeMarketingProfileResource(
                                    id =
                                        actualVoiceId,
                                    name = text(
                                        it,
                                        "name",
                                        "title",
                                        "fileName",
                                    ).ifBlank {
                                        if (
                                            voiceUse
                                        ) {
                                            "未命名声音"
                                        } else {
                                            "未命名人物照片"
                                        }
                                    },
                                    kind = if (
                                        voiceUse
                                    ) {
                                        "voice"
                                    } else {
                                        "person"
                                    },
                                    previewPath =
                                        resolvedPreviewUrl,
                                    statusLabel =
                                        when {
                                            // Branch order matters. REJECTED wins over every other
                                            // state, and the PENDING and UPLOADED labels apply
                                            // only while the voice is not yet ready. A voice that
                                            // is PENDING but already has a voiceId in meta
                                            // therefore shows the ready label. The final else is
                                            // reached only by voice entries with some other
                                            // status; all portraits stop at the two portrait
                                            // branches.
                                            voiceUse &&
                                                normalizedStatus ==
                                                "REJECTED" ->
                                                    "复刻失败，已停止自动重试"
                                            voiceUse &&
                                                !identityReady &&
                                                normalizedStatus ==
                                                "PENDING" ->
                                                    "声音复刻中"
                                            voiceUse &&
                                                !identityReady &&
                                                normalizedStatus ==
                                                "UPLOADED" ->
                                                    "待准备"
                                            voiceUse &&
                                                identityReady ->
                                                    "声音已就绪"
                                            voiceUse &&
                                                hasResolvedPreview ->
                                                    "克隆试听已就绪"
                                            voiceUse &&
                                                normalizedStatus ==
                                                "READY" ->
                                                    "正在准备克隆试听"
                                            // Portraits get the re-upload label when
                                            // metadataPortrait is set and the
                                            // waiting-for-identity-check label otherwise.
                                            metadataPortrait ->
                                                    "旧版照片"
                                            !voiceUse ->
                                                    "待本人认证"
                                            else -> profileStatusLabel(
                                                identityStatus.ifBlank {
                                                    status
                                                },
                                            ).ifBlank {
                                                "状态待同步"
                                            }
                                        },
                                    statusDetail =
                                        when {
                                            // The detail text follows the same priority, and for
                                            // REJECTED prefers the server's clonePreviewError or
                                            // error text. Every non-ready voice that is not
                                            // PENDING gets the recording-saved hint.
                                            voiceUse &&
                                                normalizedStatus ==
                                                "REJECTED" ->
                                                    text(
                                                        metadata,
                                                        "clonePreviewError",
                                                        "error",
                                                    ).ifBlank {
                                                        "多次复刻失败，系统已自动停止重试；请删除后重新录制 5–60 秒清晰单人朗读"
                                                    }
                                            voiceUse &&
                                                !identityReady &&
                                                normalizedStatus ==
                                                "PENDING" ->
                                                    "后台正在复刻声音；可离开页面，稍后回来查看"
                                            voiceUse &&
                                                !identityReady ->
                                                    "录音已保存；点右侧开始准备即可后台建档"
                                            voiceUse &&
                                                identityReady ->
                                                    "复刻已完成，可直接用于后续视频"
                                            voiceUse &&
                                                hasResolvedPreview ->
                                                    "试听确认后即可用于视频"
                                            voiceUse ->
                                                    "原录音不会作为克隆试听播放"
                                            metadataPortrait ->
                                                    "缺少私有存储原件；请点右侧重新上传"
                                            else -> "完成火山本人认证后可用于视频创作"
                                        },
                                    previewReady =
                                        hasResolvedPreview,
                                    previewStatus =
                                        previewStatus,
                                    enrollmentReady =
                                        voiceUse && identityReady,
                                    rawStatus =
                                        if (
                                            voiceUse
                                        ) {
                                            // The voice status field carries identityStatus, or
                                            // the raw status when that is blank. Portraits get one
                                            // of two fixed markers that separate re-upload cases
                                            // from plain local uploads.
                                            identityStatus.ifBlank {
                                                status
                                            }
                                        } else {
                                            if (
                                                metadataPortrait
                                            ) {
                                                "REUPLOAD_REQUIRED"
                                            } else {
                                                "LOCAL_UPLOADED"
                                            }
                                        },
                                    uploadId =
                                        if (
                                            voiceUse
                                        ) {
                                            ""
                                        } else {
                                            // Only portraits expose their asset id as the primary
                                            // upload id; voices leave it empty.
                                            id
                                        },
                                    action =
                                        if (
                                            voiceUse &&
                                            !identityReady &&
                                                (
                                                    normalizedStatus ==
                                                        "UPLOADED" ||
                                                        normalizedStatus ==
                                                        "PENDING"
                                                )
                                        ) {
                                            // CREATE_VOICE is offered only while a voice is not
                                            // ready and is UPLOADED or PENDING. Other voices get
                                            // NONE. Portraits get REUPLOAD_PERSON or
                                            // START_PERSON_AUTH depending on metadataPortrait.
                                            NativeMarketingProfileAction
                                                .CREATE_VOICE
                                        } else if (
                                            voiceUse
                                        ) {
                                            NativeMarketingProfileAction.NONE
                                        } else if (
                                            metadataPortrait
                                        ) {
                                            NativeMarketingProfileAction
                                                .REUPLOAD_PERSON
                                        } else {
                                            NativeMarketingProfileAction
                                                .START_PERSON_AUTH
                                        },
                                    sampleReady =
                                        personaReady,
                                    sampleStatus =
                                        personaSampleStatus,
                                    createdAt = text(
                                        it,
                                        "createdAt",
                                        "created_at",
                                    ),
                                )
                            }
                        }
                    }
                };
        // Cloud profiles come first in the result. Local portraits already covered by a cloud
        // profile's upload ids were removed above.
        return cloudResources + localResources;
    }

    /**
     * Maps one cloud real profile into a resource, or returns null when it has no "profileId" or
     * "id". The status is first normalised and may be replaced by COLD. That status then selects
     * the label, the detail and the action, and synchronized is always true on this path.
     */
    private fun realProfileResource(
        value: JSONObject,
    ): NativeMarketingProfileResource? {
        val profileId =
            text(
                value,
                "profileId",
                "id",
            );
        if (
            profileId.isBlank()
        ) {
            return null;
        };
        val availability =
            text(
                value,
                "availability",
            ).uppercase();
        // A profile is cold when requiresAuthorization is truthy or its availability reads "COLD"
        // in any case.
        val cold =
            boolean(
                value,
                "requiresAuthorization",
            ) ||
                availability ==
                "COLD";
        // A missing status becomes AUTH_REQUIRED, so a bare profile asks for the identity check.
        val rawStatus =
            text(
                value,
                "enrollmentStatus",
                "status",
            )
                .uppercase()
                .ifBlank {
                    "AUTH_REQUIRED"
                };
        // Cold replaces the status except while authorisation is in progress or a delete is
        // pending. For example, READY with requiresAuthorization becomes COLD, while
        // AUTH_IN_PROGRESS with requiresAuthorization stays AUTH_IN_PROGRESS.
        val status =
            if (
                cold &&
                rawStatus !in
                setOf(
                    "AUTH_IN_PROGRESS",
                    "DELETE_PENDING",
                )
            ) {
                "COLD"
            } else {
                rawStatus
            };
        val disabled =
            boolean(
                value,
                "disabled",
            );
        // A profile is ready only with status READY, a readyAssetCount above zero and no disabled
        // flag. optInt returns 0 when the count is missing, so READY without a count is not ready
        // and shows the still-preparing label.
        val ready =
            status ==
                "READY" &&
                value.optInt(
                    "readyAssetCount",
                ) >
                0 &&
                !disabled;
        val retryable =
            boolean(
                value,
                "retryable",
            );
        val serverError =
            text(
                value,
                "error",
            );
        // Known statuses map to fixed labels, and COLD shares its label with EVICT_PENDING. Other
        // statuses go through profileStatusLabel, which returns unknown values as they are, and a
        // blank result falls back to a fixed placeholder.
        val label =
            when (status) {
                "READY" ->
                    if (
                        ready
                    ) {
                        "人物可用"
                    } else {
                        "素材仍在准备"
                    }
                "LOCAL_UPLOADED" ->
                        "待本人认证"
                "ASSETS_PROCESSING" ->
                        "素材处理中"
                "AUTH_REQUIRED" ->
                        "待本人认证"
                "AUTH_IN_PROGRESS" ->
                        "认证进行中"
                "AUTHORIZED" ->
                        "素材处理中"
                "FAILED_RETRYABLE" ->
                        "认证未完成"
                "FAILED_FINAL" ->
                        "认证失败，已停止自动重试"
                "EVICT_PENDING", "COLD" ->
                        "需重新认证"
                "DELETE_PENDING" ->
                        "正在删除"
                else -> profileStatusLabel(
                    status,
                );
            }
                .ifBlank {
                    "状态待同步"
                };
        // Only the two failure states and the unknown fallback prefer the server's "error" text.
        // Every other status has a fixed detail.
        val detail =
            when (status) {
                "READY" ->
                    if (
                        ready
                    ) {
                        "可绑定演员，也可直接用于视频创作"
                    } else {
                        "已认证，等待可用素材生成"
                    }
                "LOCAL_UPLOADED" ->
                        "请前往火山页面完成本人认证"
                "ASSETS_PROCESSING" ->
                        "无需重复提交，处理完成后自动可用"
                "AUTH_REQUIRED" ->
                        "请前往火山页面完成本人认证"
                "AUTH_IN_PROGRESS" ->
                        "可继续认证，完成后返回示例应用"
                "AUTHORIZED" ->
                        "无需重复提交，处理完成后自动可用"
                "FAILED_RETRYABLE" ->
                        serverError.ifBlank {
                            "可重试认证，不需要重新上传照片"
                        }
                "FAILED_FINAL" ->
                        serverError.ifBlank {
                            "多次认证失败，系统已自动停止重试；请删除后使用新的清晰照片重新创建"
                        }
                "EVICT_PENDING", "COLD" ->
                        "人物槽位已被回收，重新认证后即可继续使用"
                "DELETE_PENDING" ->
                        "远端删除完成前暂不可操作"
                else ->
                    serverError.ifBlank {
                        "刷新后查看最新状态"
                    }
            };
        // A truthy "retryable" flag selects RETRY_PERSON_AUTH regardless of status, even READY.
        // The statuses that need an identity check, including COLD, continue it, and everything
        // else gets NONE.
        val action =
            if (
                retryable ||
                status ==
                "FAILED_RETRYABLE"
            ) {
                NativeMarketingProfileAction
                    .RETRY_PERSON_AUTH
            } else if (
                status in
                setOf(
                    "LOCAL_UPLOADED",
                    "AUTH_REQUIRED",
                    "AUTH_IN_PROGRESS",
                    "COLD",
                    "EVICT_PENDING",
                )
            ) {
                NativeMarketingProfileAction
                    .CONTINUE_PERSON_AUTH
            } else {
                NativeMarketingProfileAction.NONE
            };
        // The preview uses mediaText with video keys included, and previewReady is simply whether
        // that preview is non-blank. primaryUploadId is the first non-blank uploadId among the
        // profile's assets, or empty.
        return NativeMarketingProfileResource(
                id =
                    profileId,
                name = text(
                    value,
                    "name",
                    "profileName",
                    "title",
                ).ifBlank {
                    "未命名人物"
                },
                kind = "person",
                previewPath = mediaText(
                    value,
                ),
                statusLabel =
                    label,
                statusDetail =
                    detail,
                previewReady =
                    mediaText(
                        value,
                    ).isNotBlank(),
                enrollmentReady =
                    ready,
                rawStatus =
                    status,
                uploadId =
                    objects(
                        value.optJSONArray(
                            "assets",
                        ),
                    )
                        .mapNotNull {
                            text(
                                it,
                                "uploadId",
                            )
                                .takeIf(
                                    String::isNotBlank,
                                )
                        }
                        .firstOrNull()
                        .orEmpty(),
                enrollmentId =
                    text(
                        value,
                        "enrollmentId",
                    ),
                errorMessage =
                    serverError,
                action = action,
                realProfile =
                    true,
                createdAt = text(
                    value,
                    "createdAt",
                    "created_at",
                ),
                )
    }

    /**
     * Maps every job with an id into a task, whatever its status. Templates are parsed once so
     * each task can be linked to its source template.
     */
    fun tasks(
        bootstrap: JSONObject,
    ): List<NativeMarketingTask> {
        val templates =
            templates(
                bootstrap,
            );
        return objects(
            resourceArray(
                bootstrap,
                "jobs",
            ),
        )
            .mapNotNull {
                task(
                    it,
                    templates,
                )
            };
    }

    /**
     * Collects finished works from two sources. Rows in "works" come first and may omit a status.
     * Rows in "jobs" follow but only when done or completed. The map is keyed by taskId with
     * putIfAbsent, so a works row beats a job with the same id, and the result keeps
     * first-insertion order.
     */
    fun works(
        bootstrap: JSONObject,
    ): List<NativeMarketingResult> {
        val templates =
            templates(
                bootstrap,
            );
        val results =
            linkedMapOf<String, NativeMarketingResult>();
        objects(
                resourceArray(
                    bootstrap,
                    "works",
                ),
            )
            .mapNotNull {
                // Rows from the works array are mapped in trusted mode, so a row with a blank
                // status is accepted.
                work(
                    it,
                    templates,
                    trustedWorkProjection =
                        true,
                )
            }
            .forEach { result ->
                results.putIfAbsent(
                    result.taskId,
                    result,
                )
            };
        objects(
            resourceArray(
                bootstrap,
                "jobs",
            ),
        )
            .mapNotNull {
                // Rows from the jobs array need an explicit done or completed status and are added
                // only for task ids not already taken.
                work(
                    it,
                    templates,
                    trustedWorkProjection =
                        false,
                )
            }
            .forEach { result ->
                results.putIfAbsent(
                    result.taskId,
                    result,
                )
            };
        return results.values.toList();
    }

    /**
     * Builds one task from a job row, or returns null when the row has no "id", "jobId" or
     * "taskId". Title, preview and error each go through a fallback chain that spans the job, its
     * "result" object and its source template.
     */
    private fun task(
        job: JSONObject,
        templates: List<NativeMarketingTemplate>,
    ): NativeMarketingTask? {
        val id =
            text(
                job,
                "id",
                "jobId",
                "taskId",
            );
        if (
            id.isBlank()
        ) {
            return null;
        }
        val result =
            objectValue(
                job,
                "result",
            );
        val settings =
            objectValue(
                job,
                "settings",
            );
        // The video style object is read from the job first and from its result second. Its
        // "label" feeds videoStyleLabel, with result "videoStyleLabel" as the fallback.
        val videoStyle =
            objectValue(
                job,
                "videoStyle",
            ) ?: objectValue(
                result,
                "videoStyle",
            );
        val source =
            sourceTemplate(
                job,
                templates,
            );
        // A missing status becomes "unknown". taskStatusLabel has no entry for that word and
        // returns it unchanged, so such a task shows "unknown" unless the job supplies a
        // statusLabel.
        val status =
            text(
                job,
                "status",
                "state",
            )
                .ifBlank {
                    "unknown"
                }
                .lowercase();
        // The error comes from the job's "errorMessage" or "error" string, then from an "error"
        // object's message or detail, then from the result's error fields. An object under "error"
        // reads as blank in the first step, which is how the second step is reached.
        val error =
            text(
                job,
                "errorMessage",
                "error",
            ).ifBlank {
                text(
                    objectValue(
                        job,
                        "error",
                    ),
                    "message",
                    "detail",
                )
            }.ifBlank {
                text(
                    result,
                    "errorMessage",
                    "error",
                )
            };
        // Title order: a custom or output title in settings, the result title, the job title, the
        // settings title, and finally the source template's title.
        val title =
            text(
                settings,
                "customTitle",
                "outputTitle",
            )
                .ifBlank {
                    text(
                        result,
                        "title",
                    )
                }
                .ifBlank {
                    text(
                        job,
                        "title",
                    )
                }
                .ifBlank {
                    text(
                        settings,
                        "title",
                    )
                }
                .ifBlank {
                    source?.title
                        .orEmpty()
                };
        // progress goes through integer() and is clamped to 0..100, so "150" gives 100, -5 gives 0
        // and a missing value gives null. updatedAt takes the first non-blank of updatedAt,
        // completedAt and createdAt.
        return NativeMarketingTask(
            id = id,
            title = title.ifBlank {
                "门店视频"
            },
            status = status,
            statusLabel =
                text(
                    job,
                    "statusLabel",
                ).ifBlank {
                    taskStatusLabel(
                        status,
                    )
                },
            updatedAt =
                text(
                    job,
                    "updatedAt",
                    "completedAt",
                    "createdAt",
                ),
            progress =
                integer(
                    job,
                    "progress",
                )?.coerceIn(
                    0,
                    100,
                ),
            stage = text(
                job,
                "stage",
                "stageLabel",
                "statusMessage",
                "message",
            ),
            previewPath = text(
                job,
                "previewPath",
                "previewUrl",
                "thumbnailUrl",
            )
                .ifBlank {
                    // The preview deliberately leaves out video keys, so it falls back to image
                    // fields in the result and then in result.media, never to a video URL.
                    mediaText(
                        result,
                        includeVideo =
                            false,
                    )
                }
                .ifBlank {
                    mediaText(
                        objectValue(
                            result,
                            "media",
                        ),
                        includeVideo =
                            false,
                    )
                },
            resultVideoPath = text(
                result,
                "video",
                "videoPath",
                "resultVideoPath",
            )
                .ifBlank {
                    // The result's video keys take priority over the job's own result video
                    // fields.
                    text(
                        job,
                        "resultVideoPath",
                        "videoPath",
                    )
                },
            errorMessage =
                error,
            sourceTemplate =
                source,
            videoStyleLabel =
                text(
                    videoStyle,
                    "label",
                ).ifBlank {
                    text(
                        result,
                        "videoStyleLabel",
                    )
                },
        );
    }

    /**
     * Builds a finished work, or returns null for any row that is not finished, has no video, or
     * has no task id. With trustedWorkProjection, a missing status is accepted as well.
     */
    private fun work(
        item: JSONObject,
        templates: List<NativeMarketingTemplate>,
        trustedWorkProjection: Boolean,
    ): NativeMarketingResult? {
        val jobStatus =
            text(
                item,
                "status",
                "state",
            ).lowercase();
        // Trusted work rows may omit the status; otherwise only finished rows count.
        if (
            !(
                trustedWorkProjection && jobStatus.isBlank() ||
                    jobStatus == "done" ||
                    jobStatus ==
                    "completed"
                )
        ) {
            return null;
        }
        // Rows without a nested "result" object are read flat, with the item itself serving as the
        // result.
        val result =
            objectValue(
                item,
                "result",
            )
                ?: item;
        // A work must have a video path in the result or the item; without one the row is skipped.
        val videoPath =
            text(
                result,
                "video",
                "videoPath",
                "resultVideoPath",
            ).ifBlank {
                text(
                    item,
                    "video",
                    "videoPath",
                    "resultVideoPath",
                )
            }.takeIf(
                String::isNotBlank,
            ) ?: return null;
        // The task id is looked up on the item first and then inside the result; a row with
        // neither is skipped.
        val taskId =
            text(
                item,
                "id",
                "jobId",
                "taskId",
            )
                .ifBlank {
                    text(
                        result,
                        "taskId",
                        "jobId",
                        "id",
                    )
                }
                .ifBlank {
                    return null
                };
        val settings =
            objectValue(
                item,
                "settings",
            );
        val source =
            sourceTemplate(
                item,
                templates,
            );
        val media =
            objectValue(
                result,
                "media",
            );
        // The media duration is used only for the meta fallback, and only when it is a positive
        // integer.
        val duration =
            positiveInteger(
                media,
                "duration",
                "durationSeconds",
            );
        // The copy prefers the result's adoptedCopy or copy and falls back to "copy" or "text" in
        // result.writing.
        val adoptedCopy =
            text(
                result,
                "adoptedCopy",
                "copy",
            )
                .ifBlank {
                    text(
                        objectValue(
                            result,
                            "writing",
                        ),
                        "copy",
                        "text",
                    )
                };
        val title =
            text(
                settings,
                "customTitle",
                "outputTitle",
            )
                .ifBlank {
                    text(
                        result,
                        "title",
                    )
                }
                .ifBlank {
                    text(
                        item,
                        "title",
                    )
                }
                .ifBlank {
                    text(
                        settings,
                        "title",
                    )
                }
                .ifBlank {
                    source?.title
                        .orEmpty()
                };
        // The meta line is the result's meta, then the first timestamp, then the duration followed
        // by a seconds unit; for example, a media duration of 15 gives "15秒". It may still be
        // empty.
        return NativeMarketingResult(
            taskId = taskId,
            title = title.ifBlank {
                "我的门店故事"
            },
            meta =
                text(
                    result,
                    "meta",
                ).ifBlank {
                    text(
                        item,
                        "updatedAt",
                        "completedAt",
                        "createdAt",
                    )
                }.ifBlank {
                    duration?.let {
                        "${it}秒"
                    }.orEmpty()
                },
            coverPath = text(
                result,
                "cover",
                "coverPath",
                "coverUrl",
                "poster",
                "posterPath",
                "thumbnailUrl",
            )
                .ifBlank {
                    text(
                        media,
                        "cover",
                        "coverPath",
                        "coverUrl",
                        "poster",
                        "posterPath",
                        "thumbnailUrl",
                    )
                }
                .ifBlank {
                    text(
                        item,
                        "cover",
                        "coverPath",
                        "coverUrl",
                        "poster",
                        "posterPath",
                        "thumbnailUrl",
                        "previewPath",
                        "previewUrl",
                    )
                }
                .ifBlank {
                    // The cover checks the result, then result.media, then the item including its
                    // preview keys, then the source template's poster.
                    source?.posterPath
                        .orEmpty()
                },
            videoPath = videoPath,
            downloadPath = text(
                result,
                "download",
                "downloadPath",
                "exportUrl",
            ).ifBlank {
                text(
                    item,
                    "download",
                    "downloadPath",
                    "exportUrl",
                )
            },
            adoptedCopy =
                adoptedCopy,
            sourceTemplate =
                source,
        );
    }

    /**
     * Finds the template a job was made from. Up to six snapshot objects on the job, result,
     * settings and settings.versions are candidates. An anchor fixes the template id and version,
     * the most complete matching candidate supplies details, and the current catalog fills in
     * gaps. Returns null when no template id can be found anywhere.
     */
    private fun sourceTemplate(
        job: JSONObject,
        templates: List<NativeMarketingTemplate>,
    ): NativeMarketingTemplateContext? {
        val settings =
            objectValue(
                job,
                "settings",
            );
        val result =
            objectValue(
                job,
                "result",
            );
        val versions =
            objectValue(
                settings,
                "versions",
            );
        // Candidate order sets priority: the job's own sourceTemplate first and the settings
        // templateSnapshot last. Missing or non-object entries are simply left out.
        val candidates =
            listOfNotNull(
                objectValue(
                    job,
                    "sourceTemplate",
                ),
                objectValue(
                    result,
                    "sourceTemplate",
                ),
                objectValue(
                    settings,
                    "sourceTemplate",
                ),
                objectValue(
                    versions,
                    "sourceTemplate",
                ),
                objectValue(
                    job,
                    "templateSnapshot",
                ),
                objectValue(
                    settings,
                    "templateSnapshot",
                ),
            );
        // The anchor is the first candidate with both an id and a version, else the first with an
        // id, else the first candidate at all. It may be null when no snapshots exist.
        val anchor =
            candidates.firstOrNull {
                text(
                    it,
                    "id",
                    "templateId",
                ).isNotBlank() &&
                    text(
                        it,
                        "version",
                        "templateVersion",
                    ).isNotBlank()
            }
                ?: candidates.firstOrNull {
                    text(
                        it,
                        "id",
                        "templateId",
                    ).isNotBlank()
                }
                ?: candidates.firstOrNull();
        val anchorId =
            text(
                anchor,
                "id",
                "templateId",
            );
        val anchorVersion =
            text(
                anchor,
                "version",
                "templateVersion",
            );
        // Keeps the candidates that agree with the anchor. A blank anchor id or version imposes no
        // filter on that attribute, so with a null anchor every candidate counts as the same
        // template.
        val sameTemplate =
            candidates.filter {
                (
                    anchorId.isBlank() ||
                        text(
                            it,
                            "id",
                            "templateId",
                        ) == anchorId
                    ) &&
                    (
                        anchorVersion.isBlank() ||
                            text(
                                it,
                                "version",
                                "templateVersion",
                            ) == anchorVersion
                        )
            };
        // maxByOrNull returns the first candidate with the highest score, so when scores tie the
        // earlier, higher-priority candidate supplies the details.
        val detail =
            sameTemplate.maxByOrNull(
                ::sourceTemplateCompleteness,
            )
                ?: anchor;
        // The id falls back from the anchor to template-id keys on the job, then on settings, then
        // to the remake id in settings.versions.
        val id =
            text(
                anchor,
                "id",
                "templateId",
            ).ifBlank {
                text(
                    job,
                    "templateId",
                    "sourceTemplateId",
                )
            }.ifBlank {
                text(
                    settings,
                    "templateId",
                    "sourceTemplateId",
                )
            }.ifBlank {
                text(
                    versions,
                    "remakeTemplateId",
                )
            };
        if (
            id.isBlank()
        ) {
            return null;
        }
        val version =
            text(
                anchor,
                "version",
                "templateVersion",
            ).ifBlank {
                text(
                    job,
                    "templateVersion",
                    "sourceTemplateVersion",
                )
            }.ifBlank {
                text(
                    settings,
                    "templateVersion",
                    "sourceTemplateVersion",
                )
            }.ifBlank {
                text(
                    versions,
                    "remakeTemplateVersion",
                )
            };
        // With no version, the first catalog template with the same id is used. With a version,
        // both must match, so a job made from a version no longer in the catalog gets no current
        // template, even if the id still exists.
        val current =
            if (
                version.isBlank()
            ) {
                templates.firstOrNull {
                    it.id ==
                        id
                }
            } else {
                templates.firstOrNull {
                    it.id ==
                            id &&
                        it.version ==
                            version
                }
            };
        // Title order: the snapshot detail, the job, settings, the current catalog template, the
        // settings title, then a fixed placeholder.
        val title =
            text(
                detail,
                "title",
                "templateTitle",
                "name",
            ).ifBlank {
                text(
                    job,
                    "templateTitle",
                    "sourceTemplateTitle",
                )
            }.ifBlank {
                text(
                    settings,
                    "templateTitle",
                    "sourceTemplateTitle",
                )
            }
                .ifBlank {
                    current?.title
                        .orEmpty()
                }
                .ifBlank {
                    text(
                        settings,
                        "title",
                    )
                }
                .ifBlank { "未命名模板" };
        val business =
            text(
                detail,
                "business",
                "lottery",
            )
                .ifBlank {
                    current?.business
                        .orEmpty()
                }
                .ifBlank {
                    text(
                        settings,
                        "business",
                        "lottery",
                    )
                }
                .ifBlank { "福彩" };
        // The duration prefers a positive snapshot value, then the catalog template, then positive
        // settings values, and finally 15.
        val duration =
            positiveInteger(
                detail,
                "durationSeconds",
                "duration",
            )
                ?: current?.durationSeconds
                ?: positiveInteger(
                    settings,
                    "durationSeconds",
                    "duration",
                )
                ?: 15;
        // The poster checks the detail's poster keys, then image-only fields of the detail's
        // preview object, then the catalog poster.
        val posterPath =
            text(
                detail,
                "posterPath",
                "poster",
            )
                .ifBlank {
                    mediaText(
                        objectValue(
                            detail,
                            "preview",
                        ),
                        includeVideo =
                            false,
                    )
                }
                .ifBlank {
                    current?.posterPath
                        .orEmpty()
                };
        // The copy snapshot uses the detail's prompt or copy, then the catalog template's prompt,
        // then the settings "source" text.
        val versionSnapshot =
            text(
                detail,
                "prompt",
                "copy",
            )
                .ifBlank {
                    current?.prompt
                        .orEmpty()
                }
                .ifBlank {
                    text(
                        settings,
                        "source",
                    )
                };
        // The version falls back to the catalog version and then "1". The four structured fields
        // come from the first same-template candidate that has that key, not necessarily from the
        // detail candidate, and otherwise from the catalog.
        return NativeMarketingTemplateContext(
            id = id,
            version = version.ifBlank {
                current?.version ?: "1"
            },
            title = title,
            business = business,
            durationSeconds = duration,
            posterPath = posterPath,
            prompt = versionSnapshot,
            editableFields =
                sameTemplate
                    .firstOrNull {
                        it.has(
                            "editableFields",
                        )
                    }
                    ?.let(::mapEditableFields)
                    ?: current?.editableFields
                    ?: emptyList(),
            materialSlots =
                sameTemplate
                    .firstOrNull {
                        it.has(
                            "materialSlots",
                        )
                    }
                    ?.let(::mapMaterialSlots)
                    ?: current?.materialSlots
                    ?: emptyList(),
            personRequirement =
                sameTemplate
                    .firstOrNull {
                        it.has(
                            "personRequirement",
                        )
                    }
                    ?.let(::mapPersonRequirement)
                    ?: current?.personRequirement,
            speechRate =
                sameTemplate
                    .firstOrNull {
                        it.has(
                            "speechRate",
                        )
                    }
                    .let {
                        // A candidate that has a speechRate key is parsed strictly and may throw,
                        // which ends the whole tasks() or works() call. Only when no candidate has
                        // the key is the catalog value used.
                        if (it != null) mapTemplateSpeechRate(it) else current?.speechRate
                    },
        );
    }

    /**
     * Scores a snapshot by how many of seven fields are present. The duration counts only when it
     * is a positive integer, so {id, version, title, duration: 0} scores 3.
     */
    private fun sourceTemplateCompleteness(
        template: JSONObject,
    ): Int =
        listOf(
            text(
                template,
                "id",
                "templateId",
            ),
            text(
                template,
                "version",
                "templateVersion",
            ),
            text(
                template,
                "title",
                "templateTitle",
                "name",
            ),
            text(
                template,
                "business",
                "lottery",
            ),
            positiveInteger(
                template,
                "durationSeconds",
                "duration",
            )?.toString().orEmpty(),
            text(
                template,
                "posterPath",
                "poster",
            ),
            text(
                template,
                "prompt",
                "copy",
            ),
        ).count(
            String::isNotBlank,
        );

    /**
     * Builds a fallback prompt from editable fields that have a default value. Each becomes the
     * label, a full-width colon and the value, and entries are joined with a full-width semicolon.
     * Fields A="1" and an unlabelled "2" give "A：1；2". Without such fields it falls back to the
     * summary and then to the title.
     */
    private fun defaultPrompt(
        template: JSONObject,
        summary: String,
    ): String {
        // A default given as a JSON array reads as blank here, because scalarText returns an empty
        // string for arrays, so such fields add nothing to the prompt.
        val slots =
            objects(
                template.opt(
                    "editableFields",
                )
                    as? JSONArray,
            )
                .mapNotNull {
                    val value =
                        text(
                            it,
                            "default",
                            "defaultValue",
                            "value",
                        );
                    if (
                        value.isBlank()
                    ) {
                        null
                    } else {
                        text(
                            it,
                            "label",
                            "name",
                        )
                            .takeIf(
                                String::isNotBlank,
                            )
                            ?.let {
                                "$it：$value"
                            }
                            ?: value
                    }
                }
                .joinToString(
                    "；",
                );
        return slots.ifBlank {
            summary.ifBlank {
                text(
                    template,
                    "title",
                    "name",
                )
            }
        };
    }

    /**
     * Maps editable fields. A field needs both an id or key and a label. Lengths and rows are
     * clamped to fixed ranges, and distinctBy keeps the first field for each id.
     */
    private fun mapEditableFields(
        template: JSONObject,
    ): List<NativeMarketingEditableField> =
        objects(
            template.opt(
                "editableFields",
            )
                as? JSONArray,
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                        "key",
                    );
                val label =
                    text(
                        it,
                        "label",
                        "name",
                        "title",
                    );
                if (
                    id.isBlank() ||
                    label.isBlank()
                ) {
                    return@mapNotNull null;
                }
                // The maximum length defaults to 100 and is clamped to 1..500, so 900 becomes 500.
                // Zero or negative values count as missing.
                val maximumLength =
                    (
                        positiveInteger(
                            it,
                            "maxLength",
                            "maximumLength",
                        ) ?: 100
                    ).coerceIn(
                        1,
                        500,
                    );
                // The minimum defaults to 0 and can never exceed the maximum; minLength 200 with
                // maxLength 50 becomes 50.
                val minimumLength =
                    (
                        positiveInteger(
                            it,
                            "minLength",
                            "minimumLength",
                        ) ?: 0
                    ).coerceIn(
                        0,
                        maximumLength,
                    );
                // The type is matched in lowercase, and any unrecognised or missing value becomes
                // TEXT.
                val type =
                    when (text(it, "type").lowercase()) {
                        "textarea" ->
                            NativeMarketingEditableFieldType.TEXTAREA

                        "lines" ->
                            NativeMarketingEditableFieldType.LINES

                        else ->
                            NativeMarketingEditableFieldType.TEXT
                    };
                // Only LINES fields have rows, defaulting to 3 and clamped to 2..5. All other
                // types get 0.
                val rows =
                    if (type == NativeMarketingEditableFieldType.LINES) {
                        (
                            positiveInteger(
                                it,
                                "rows",
                            ) ?: 3
                        ).coerceIn(
                            2,
                            5,
                        )
                    } else {
                        0
                    };
                // An array default becomes one line per non-blank element, so ["a","","b"] gives
                // "a\nb". Any other default comes from the three scalar keys.
                val defaultValue =
                    when (
                        val raw =
                            it.opt(
                                "default",
                            )
                    ) {
                        is JSONArray ->
                            buildList {
                                repeat(
                                    raw.length(),
                                ) { index ->
                                    raw.optString(
                                        index,
                                    )
                                        .takeIf(
                                            String::isNotBlank,
                                        )
                                        ?.let(::add)
                                }
                            }.joinToString(
                                "\n",
                            )

                        else ->
                            text(
                                it,
                                "default",
                                "defaultValue",
                                "value",
                            )
                    };
                // The default is cut to maxLength times max(rows, 1) characters. A LINES field
                // with 3 rows and maxLength 20 keeps 60 characters, and a TEXT field with
                // maxLength 20 keeps 20.
                NativeMarketingEditableField(
                    id = id,
                    label = label,
                    type = type,
                    required = boolean(
                        it,
                        "required",
                    ),
                    maxLength = maximumLength,
                    defaultValue = defaultValue.take(
                        maximumLength *
                            rows.coerceAtLeast(
                                1,
                            ),
                    ),
                    placeholder = text(
                        it,
                        "placeholder",
                    ),
                    helperText = text(
                        it,
                        "helper",
                        "helperText",
                        "description",
                    ),
                    rows = rows,
                    minLength = minimumLength,
                )
            }
            .distinctBy(
                NativeMarketingEditableField::id,
            )

    /**
     * Reads the quota from templateView.quota and returns null when it is missing or an empty
     * object. Each numeric field defaults to 0 through optInt and is clamped to be non-negative.
     */
    private fun mapTemplateQuota(
        template: JSONObject,
    ): NativeMarketingTemplateQuota? {
        val quota =
            objectValue(
                objectValue(
                    template,
                    "templateView",
                ),
                "quota",
            ) ?: return null;
        if (quota.length() == 0) return null
        return NativeMarketingTemplateQuota(
            total = quota.optInt("total", 0).coerceAtLeast(0),
            video = quota.optInt("video", 0).coerceAtLeast(0),
            videoSeconds = quota.optInt("videoSeconds", 0).coerceAtLeast(0),
            perVideoSeconds = quota.optInt("perVideoSeconds", 0).coerceAtLeast(0),
            imageOnly = quota.optBoolean("imageOnly", false),
        )
    }


    /**
     * Returns null only when speechRate is missing or JSON null. Any other value must be a JSON
     * number within 0.5..2.0 inclusive, or the call throws; a string "1.0" and 2.5 both throw.
     */
    private fun parseSpeechRate(value: JSONObject?): Double? {
        if (value == null || !value.has("speechRate") || value.isNull("speechRate")) return null
        val rate = (value.opt("speechRate") as? Number)?.toDouble()
                ?.takeIf { it in 0.5..2.0 }
        require(rate != null) { "模板语速无效" }
        return rate
    }

    /**
     * The template's own speechRate and the one in templateView.meta must agree within 0.001 when
     * both exist, so 1.2 and 1.2005 pass but 1.2 and 1.3 throw. The template's own value wins, and
     * the view value is used only when the template has none.
     */
    private fun mapTemplateSpeechRate(template: JSONObject): Double? {
        val source = parseSpeechRate(template)
        val view = parseSpeechRate(objectValue(objectValue(template, "templateView"), "meta"))
        require(source == null || view == null || abs(source - view) < 0.001) {
            "模板语速与服务端视图不一致"
        }
        return source ?: view
    }

    /**
     * Maps material slots. A slot needs an id and a label. Counts are clamped to at most 10, and
     * distinctBy keeps the first slot for each id.
     */
    private fun mapMaterialSlots(
        template: JSONObject,
    ): List<NativeMarketingMaterialSlot> =
        objects(
            template.opt(
                "materialSlots",
            )
                as? JSONArray,
        )
            .mapNotNull {
                val id =
                    text(
                        it,
                        "id",
                        "key",
                    );
                val label =
                    text(
                        it,
                        "label",
                        "name",
                        "title",
                    );
                if (
                    id.isBlank() ||
                    label.isBlank()
                ) {
                    return@mapNotNull null
                }
                // The minimum accepts zero through integer(), defaults to 0 and is clamped to
                // 0..10, so -2 becomes 0.
                val minimum =
                    (
                        integer(
                            it,
                            "minCount",
                            "minimum",
                        ) ?: 0
                    ).coerceIn(
                        0,
                        10,
                    );
                    // The maximum defaults to max(minimum, 1) and is clamped between that value
                    // and 10. Minimum 3 with maximum 2 gives 3, no maximum with minimum 0 gives 1,
                    // and 25 gives 10.
                    val maximum =
                        (
                            positiveInteger(
                                it,
                                "maxCount",
                                "maximum",
                            ) ?: minimum.coerceAtLeast(1)
                        ).coerceIn(
                            minimum
                                .coerceAtLeast(1),
                            10,
                        )
                // Only image, video or media are accepted as kinds, and anything else becomes
                // media. Without an explicit flag, a slot is optional exactly when its minimum is
                // 0. Accepted types are the distinct non-blank scalars of "accept".
                NativeMarketingMaterialSlot(
                    id = id,
                    label = label,
                    kind = text(
                        it,
                        "kind",
                        "type",
                    )
                        .lowercase()
                        .takeIf {
                            value ->
                            value in
                                setOf(
                                    "image",
                                    "video",
                                    "media",
                                )
                        } ?: "media",
                    minCount = minimum,
                    maxCount = maximum,
                    optional = if (
                        it.has(
                            "optional",
                        )
                    ) {
                        boolean(
                            it,
                            "optional",
                        )
                    } else {
                        minimum == 0
                    },
                    acceptedMimeTypes = strings(
                        it.opt(
                            "accept",
                        ),
                    )
                        .distinct(),
                    helper = text(
                        it,
                        "helper",
                        "helperText",
                        "description",
                    ),
                )
            }
            .distinctBy(
                NativeMarketingMaterialSlot::id,
            )

    /**
     * The requirement is matched case-insensitively; any other or missing value gives null, which
     * callers treat as unspecified.
     */
    private fun mapPersonRequirement(
        template: JSONObject,
    ): NativeMarketingPersonRequirement? =
        when (
            text(
                template,
                "personRequirement",
            )
                .uppercase()
        ) {
            "REQUIRED" ->
                NativeMarketingPersonRequirement.REQUIRED

            "OPTIONAL" ->
                NativeMarketingPersonRequirement.OPTIONAL

            "NONE" ->
                NativeMarketingPersonRequirement.NONE

            else ->
                null
        }

    /**
     * Maps declared category ids to labels, using the label as the id when the id is missing.
     * Entries need a non-blank label, and for a repeated id toMap keeps the last label.
     */
    private fun categoryLabels(
        bootstrap: JSONObject,
    ): Map<String, String> =
        objects(
            categoryArray(
                bootstrap,
            ),
        ).mapNotNull {
            val label =
                text(
                    it,
                    "label",
                    "name",
                    "title",
                );
            val id =
                text(
                    it,
                    "id",
                    "categoryId",
                ).ifBlank {
                    label
                };
            if (id.isNotBlank() && label.isNotBlank()) {
                id to label
            } else {
                null
            }
        }.toMap()

    private fun categoryArray(
        bootstrap: JSONObject,
    ): JSONArray? =
        arrayValue(
            bootstrap,
            "inspirationCategories",
        );

    private fun templateArray(
        bootstrap: JSONObject,
    ): JSONArray? =
        arrayValue(
            bootstrap,
            "inspirationTemplates",
        );

    /**
     * People may arrive as a "profiles" array, or as a "profiles" object wrapping "profiles" or
     * "items". Otherwise the "realProfiles" array is used. A "profiles" object with neither inner
     * key returns null without checking realProfiles.
     */
    private fun profileArray(
        bootstrap: JSONObject,
    ): JSONArray? {
        bootstrap
            .opt("profiles")
            ?.let {
                if (it is JSONArray) {
                    return it
                }
            };
        bootstrap
            .opt("profiles")
            ?.let {
                if (it is JSONObject) {
                    return arrayValue(
                        it,
                        "profiles",
                        "items",
                    )
                }
            };
        return arrayValue(
            bootstrap,
            "realProfiles",
        );
    }

    /**
     * Returns the named array, or looks inside an object of that name for the same name, "items"
     * or "records". Any other shape gives null, which objects() turns into an empty list.
     */
    private fun resourceArray(
        bootstrap: JSONObject,
        name: String,
    ): JSONArray? {
        bootstrap
            .opt(name)
            ?.let {
                if (it is JSONArray) {
                    return it
                }
            };
        bootstrap
            .opt(name)
            ?.let {
                if (it is JSONObject) {
                    return arrayValue(
                        it,
                        name,
                        "items",
                        "records",
                    )
                }
            };
        return null;
    }

    /**
     * Returns only the elements that are JSONObjects, in order, and an empty list for a null
     * array. The non-null assertion never runs on null because the repeat count is then zero.
     */
    private fun objects(
        array: JSONArray?,
    ): List<JSONObject> =
        buildList {
            repeat(
                array?.length() ?: 0,
            ) {
                val value =
                    array!!
                        .opt(it)
                if (value is JSONObject) {
                    add(
                        value,
                    )
                }
            }
        };

    /**
     * Converts a JSON array into its non-blank scalar texts. Nested objects, arrays, booleans and
     * non-arrays contribute nothing.
     */
    private fun strings(
        value: Any?,
    ): List<String> =
        if (value is JSONArray)
            buildList {
                repeat(
                    value.length(),
                ) {
                    scalarText(
                        value.opt(
                            it,
                        ),
                    )
                        .takeIf(
                            String::isNotBlank,
                        )
                        ?.let(::add)
                }
            }
        else
            emptyList();

    private fun objectValue(
        value: JSONObject?,
        name: String,
    ): JSONObject? =
        value?.opt(name) as? JSONObject;

    /**
     * Returns the first named key whose value is a JSONArray; keys holding other types are passed
     * over.
     */
    private fun arrayValue(
        value: JSONObject?,
        vararg names: String,
    ): JSONArray? =
        names.firstNotNullOfOrNull {
            value?.opt(it) as? JSONArray
        };

    /**
     * Returns the first key whose value gives non-blank scalar text, trimmed, or an empty string.
     * A blank value does not stop the search, so {"id":" ","templateId":"a"} gives "a".
     */
    private fun text(
        value: JSONObject?,
        vararg names: String,
    ): String =
        names
            .firstNotNullOfOrNull {
                scalarText(
                    value?.opt(it),
                ).takeIf(
                    String::isNotBlank,
                )
            }
            .orEmpty();

    /**
     * Only strings and numbers produce text; booleans, objects, arrays and JSON null all give an
     * empty string. Integral doubles and floats lose their fraction, so 3.0 gives "3" and 2.5
     * gives "2.5".
     */
    private fun scalarText(
        value: Any?,
    ): String =
        when (value) {
            is String ->
                value.trim()

            is Int,
            is Long,
            is Short,
            is Byte ->
                value.toString()

            is Double ->
                    if (
                        value.isFinite()
                    ) {
                        if (
                            value %
                            1.0 ==
                            0.0
                        ) {
                            value.toLong().toString()
                        } else {
                            value.toString()
                        }
                        } else {
                            value.toString()
                        }

            is Float ->
                    if (
                        value.isFinite()
                    ) {
                        if (
                            value %
                            1f ==
                            0f
                        ) {
                            value.toLong().toString()
                        } else {
                            value.toString()
                        }
                        } else {
                            value.toString()
                        }

            else ->
                    ""
                }

    /**
     * Returns the first key whose value is a number or a numeric string, converted toward zero. "
     * 12.7 " gives 12, and values beyond Int saturate as Kotlin's Double.toInt does. Non-finite or
     * unparseable values move on to the next key.
     */
    private fun integer(
        value: JSONObject?,
        vararg names: String,
    ): Int? =
        names
            .firstNotNullOfOrNull { name ->
                when (
                    val raw =
                        value?.opt(
                            name,
                        )
                ) {
                    is Number ->
                        raw.toDouble()
                            .takeIf(
                                Double::isFinite,
                            )
                            ?.toInt()

                    is String ->
                        raw.trim()
                            .toDoubleOrNull()
                            ?.takeIf(
                                Double::isFinite,
                            )
                            ?.toInt()

                    else ->
                        null
                }
            };

    /**
     * The positivity test applies to the value integer() chose and does not search further.
     * {"durationSeconds":0,"duration":15} gives null, not 15.
     */
    private fun positiveInteger(
        value: JSONObject?,
        vararg names: String,
    ): Int? =
        integer(
            value,
            *names,
        )?.takeIf {
            it > 0
        };

    /**
     * True for a JSON true, any number whose toInt is 1 (so 1.9 counts), or the strings "true" in
     * any case and "1". Everything else, including "yes" and missing keys, is false.
     */
    private fun boolean(
        value: JSONObject?,
        name: String,
    ): Boolean =
        when (
            val raw =
                value?.opt(
                    name,
                )
        ) {
            is Boolean ->
                raw

            is Number ->
                raw.toInt() == 1

            is String ->
                raw.equals(
                    "true",
                    true,
                ) || raw ==
                        "1"

            else ->
                false
        };

    /**
     * Picks the first non-blank preview field in a fixed priority order. With includeVideo, "url"
     * and "video" are added as the last options, so an image field always wins over a video URL.
     */
    private fun mediaText(
        value: JSONObject?,
        includeVideo: Boolean = true,
    ): String =
        text(
            value,
            *(
                if (
                    includeVideo
                ) {
                    arrayOf(
                        "previewPath",
                        "previewUrl",
                        "thumbnailUrl",
                        "coverUrl",
                        "poster",
                        "clonePreviewUrl",
                        "portraitUrl",
                        "avatarUrl",
                        "imageUrl",
                        "url",
                        "video",
                    )
                } else {
                    arrayOf(
                        "previewPath",
                        "previewUrl",
                        "thumbnailUrl",
                        "coverUrl",
                        "poster",
                        "clonePreviewUrl",
                        "portraitUrl",
                        "avatarUrl",
                        "imageUrl",
                    )
                }
                ),
            );

    /**
     * Matches status words case-insensitively after trimming. Anything not listed, including
     * blank, becomes UNKNOWN.
     */
    private fun assetStatus(
        status: String,
    ): NativeMarketingAssetStatus =
        when (
            status.trim().uppercase()
        ) {
            "DONE",
            "READY",
            "COMPLETED" ->
                NativeMarketingAssetStatus.READY

            "QUEUED",
            "PENDING",
            "CREATED",
            "UPLOADED" ->
                NativeMarketingAssetStatus.QUEUED

            "RUNNING",
            "PROCESSING",
            "ANALYZING",
            "PREPARING_REFERENCES" ->
                NativeMarketingAssetStatus.ANALYZING

            "ERROR",
            "FAILED" ->
                NativeMarketingAssetStatus.FAILED

            "MISSING" ->
                NativeMarketingAssetStatus.MISSING

            "PORTRAIT",
            "PORTRAIT_DETECTED" ->
                NativeMarketingAssetStatus.PORTRAIT

            else ->
                NativeMarketingAssetStatus.UNKNOWN
        };

    /**
     * Gives each asset status category a fixed label. UNKNOWN statuses get a few extra labels, a
     * blank status stays blank so callers can fall back further, and any other word is shown as it
     * is.
     */
    private fun statusLabel(
        status: String,
    ): String =
        when (
            assetStatus(
                status,
            )
        ) {
            NativeMarketingAssetStatus.READY ->
                "可用于创作"

            NativeMarketingAssetStatus.QUEUED ->
                "等待理解"

            NativeMarketingAssetStatus.ANALYZING ->
                "正在理解素材"

            NativeMarketingAssetStatus.FAILED ->
                "素材理解失败"

            NativeMarketingAssetStatus.MISSING ->
                "原文件已失效"

            NativeMarketingAssetStatus.PORTRAIT ->
                "人像需认证"

            NativeMarketingAssetStatus.UNKNOWN ->
                when (
                    status.trim().uppercase()
                ) {
                    "BLOCKED" ->
                        "已阻止"

                    "RETIRED" ->
                        "已停用"

                    "CANCELED",
                    "CANCELLED" ->
                        "已取消"

                    "ATTENTION" ->
                        "需要处理"

                    "" ->
                        ""

                    else ->
                        status
                }
            };

    /**
     * Maps person statuses to labels. Unlike assetStatus, UPLOADED is grouped with processing
     * states here. A blank status stays blank and unknown words are returned unchanged.
     */
    private fun profileStatusLabel(
        status: String,
    ): String =
        when (
            status.trim().uppercase()
        ) {
            "DONE",
            "READY",
            "COMPLETED" ->
                "可用"

            "QUEUED",
            "PENDING",
            "CREATED" ->
                "等待处理"

            "RUNNING",
            "PROCESSING",
            "UPLOADED" ->
                "处理中"

            "ERROR",
            "FAILED" ->
                "失败"

            "BLOCKED" ->
                "已阻止"

            "RETIRED" ->
                "已停用"

            "CANCELED",
            "CANCELLED" ->
                "已取消"

            "ATTENTION" ->
                "需要处理"

            "" ->
                ""

            else ->
                status
        };

    /**
     * Maps job statuses case-insensitively. A blank status gets a fixed unknown label, and
     * unlisted statuses such as "unknown" are returned as they are.
     */
    private fun taskStatusLabel(
        status: String,
    ): String =
        when (
            status.trim().lowercase()
        ) {
            "queued",
            "pending",
            "created" ->
                "等待制作"

            "processing",
            "running" ->
                "制作中"

            "completed",
            "done" ->
                "已完成"

            "awaiting_payment" ->
                "待付款"

            "failed",
            "error" ->
                "失败"

            "blocked" ->
                "已阻止"

            "canceled",
            "cancelled" ->
                "已取消"

            "attention" ->
                "需要处理"

            "" ->
                "未知状态"

            else ->
                status
        };
}
