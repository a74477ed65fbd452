/*
 * Turns an appliance category and a set of selected symptom labels into a rule-based diagnosis.
 * `inferApplianceType` maps free text to one of the category constants, and `diagnose` cleans the
 * symptoms, then computes the risk level first. That level then drives the title, safety notice,
 * DIY steps, price range and channel advice. `buildRecord` wraps one `diagnose` call into a
 * `DiagnosticRecord`. Risk levels are DiagnosticRecord's RISK_ constants, compared by equality in
 * several functions.
 */
package com.garmeza.warrantynote.domain

import com.garmeza.warrantynote.data.model.DiagnosticRecord

/**
 * 本地家电故障智能诊断引擎（规则字典版）
 * 按品类 + 症状组合映射风险等级、安全提示与 DIY 排查步骤。
 */
object FaultDiagnosticEngine {

    /**
     * Category constants are matched by exact equality in every `when`; a non-blank type outside
     * this set is not rejected and simply falls into the `else` branches.
     */
    const val TYPE_AC = "空调"
    const val TYPE_FRIDGE = "冰箱"
    const val TYPE_WASHER = "洗衣机"
    const val TYPE_WATER_HEATER = "热水器"
    const val TYPE_RANGE_HOOD = "油烟机"
    const val TYPE_WATER_PURIFIER = "净水器"
    const val TYPE_KITCHEN = "厨电"
    const val TYPE_OTHER = "其他家电"

    /**
     * Holds all eight category constants in a fixed order; `inferApplianceType` only ever returns
     * one of these.
     */
    val APPLIANCE_TYPES = listOf(
        TYPE_AC,
        TYPE_FRIDGE,
        TYPE_WASHER,
        TYPE_WATER_HEATER,
        TYPE_RANGE_HOOD,
        TYPE_WATER_PURIFIER,
        TYPE_KITCHEN,
        TYPE_OTHER
    )

    /**
     * Symptoms are matched by exact string equality after trimming, so caller strings must
     * reproduce these labels character for character, including the slashes.
     */
    const val SYMPTOM_POWER_TRIP_OR_ERROR = "通电跳闸/报错代码"
    const val SYMPTOM_WATER_LEAK = "漏水渗水"
    const val SYMPTOM_NO_COOL_HEAT = "不制冷/不制热"
    const val SYMPTOM_NOISE_VIBRATION = "异常噪音/震动"
    const val SYMPTOM_ODOR_MOLD = "异味/发霉"
    const val SYMPTOM_WEAK_AIRFLOW = "风力/吸力衰减"
    const val SYMPTOM_WATER_FLOW_ABNORMAL = "出水异常"
    const val SYMPTOM_NO_POWER_BUTTON = "无法开机/按键失灵"

    /**
     * Holds all eight symptom constants in a fixed order.
     */
    val SYMPTOMS = listOf(
        SYMPTOM_POWER_TRIP_OR_ERROR,
        SYMPTOM_WATER_LEAK,
        SYMPTOM_NO_COOL_HEAT,
        SYMPTOM_NOISE_VIBRATION,
        SYMPTOM_ODOR_MOLD,
        SYMPTOM_WEAK_AIRFLOW,
        SYMPTOM_WATER_FLOW_ABNORMAL,
        SYMPTOM_NO_POWER_BUTTON
    )

    /**
     * `probableCauses` is capped at 4 entries, and `diySteps` at 5 in the non-urgent path;
     * `referencePriceRange` is the same string embedded in `channelAdvice` when out of warranty.
     */
    data class DiagnosticResult(
        val riskLevel: String,
        val riskTitle: String,
        val safetyNotice: String,
        val probableCauses: List<String>,
        val diySteps: List<String>,
        val channelAdvice: String,
        val referencePriceRange: String
    )

    /**
     * 根据设备名称与分类名称推断诊断库中的品类。
     */
    fun inferApplianceType(deviceName: String, category: String): String {
        // The space separator lets a keyword match in either the name or the category without
        // letting a keyword straddle the two fields.
        val haystack = "$deviceName $category"
        // The first matching branch wins, so order matters: a name containing both "热水器" and "燃气"
        // becomes `TYPE_WATER_HEATER`, because that branch is checked before the kitchen one.
        return when {
            haystack.contains("空调") || haystack.contains("新风") -> TYPE_AC
            haystack.contains("冰箱") || haystack.contains("冰柜") -> TYPE_FRIDGE
            haystack.contains("洗衣") || haystack.contains("干衣") || haystack.contains("烘干") -> TYPE_WASHER
            haystack.contains("热水器") || haystack.contains("壁挂炉") -> TYPE_WATER_HEATER
            haystack.contains("油烟") || haystack.contains("烟机") -> TYPE_RANGE_HOOD
            haystack.contains("净水") || haystack.contains("饮水") || haystack.contains("滤芯") -> TYPE_WATER_PURIFIER
            // The single character "厨" is a broad catch-all, so any remaining text containing it
            // is classed as kitchen.
            haystack.contains("电饭") || haystack.contains("微波") || haystack.contains("烤箱") ||
                haystack.contains("洗碗") || haystack.contains("燃气") || haystack.contains("电磁") ||
                haystack.contains("厨") -> TYPE_KITCHEN
            else -> TYPE_OTHER
        }
    }

    fun diagnose(
        applianceType: String,
        symptoms: List<String>,
        warrantyActive: Boolean,
        customNote: String = ""
    ): DiagnosticResult {
        // A blank type becomes `TYPE_OTHER`; an unknown non-blank type passes through unchanged.
        val normalizedType = applianceType.ifBlank { TYPE_OTHER }
        // Trims, drops blanks and de-duplicates, so [" 漏水渗水", "漏水渗水", ""] becomes a single entry,
        // and the count rule in `evaluateRiskLevel` sees 1.
        val cleanedSymptoms = symptoms.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // Risk must be computed first because the notice, steps, price and advice all branch on
        // it.
        val riskLevel = evaluateRiskLevel(normalizedType, cleanedSymptoms, customNote.trim())
        val riskTitle = riskTitleFor(riskLevel)
        val safetyNotice = buildSafetyNotice(riskLevel, normalizedType, cleanedSymptoms)
        val probableCauses = buildProbableCauses(normalizedType, cleanedSymptoms)
        val diySteps = buildDiySteps(riskLevel, normalizedType, cleanedSymptoms)
        val priceRange = estimateRepairPriceRange(normalizedType, cleanedSymptoms, riskLevel)
        // Depends on `priceRange` from the previous line, which is interpolated into the
        // out-of-warranty text.
        val channelAdvice = buildChannelAdvice(warrantyActive, riskLevel, priceRange)

        return DiagnosticResult(
            riskLevel = riskLevel,
            riskTitle = riskTitle,
            safetyNotice = safetyNotice,
            probableCauses = probableCauses,
            diySteps = diySteps,
            channelAdvice = channelAdvice,
            referencePriceRange = priceRange
        )
    }

    fun buildRecord(
        deviceId: String,
        deviceName: String,
        applianceType: String,
        warrantyActive: Boolean,
        symptoms: List<String>,
        customNote: String
    ): DiagnosticRecord {
        // Cleans the type and symptoms here as well, so the record stores exactly the list that
        // `diagnose` used; cleaning a second time inside `diagnose` changes nothing.
        val type = applianceType.ifBlank { TYPE_OTHER }
        val cleaned = symptoms.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        val result = diagnose(type, cleaned, warrantyActive, customNote)
        // Only the risk level, causes and DIY steps are copied from the result; the title, notice,
        // advice and price range are not kept in the record.
        return DiagnosticRecord(
            deviceId = deviceId,
            deviceName = deviceName.ifBlank { type },
            applianceType = type,
            warrantyActive = warrantyActive,
            symptoms = cleaned,
            customNote = customNote.trim(),
            riskLevel = result.riskLevel,
            probableCauses = result.probableCauses,
            diySteps = result.diySteps,
            completedStepIndices = emptyList(),
            resolutionStatus = DiagnosticRecord.STATUS_OPEN,
            syncState = DiagnosticRecord.SYNC_PENDING
        )
    }

    /**
     * Any unrecognised string, including "DIY_CHECKABLE", gets the self-check title.
     */
    fun riskTitleFor(riskLevel: String): String = when (riskLevel) {
        DiagnosticRecord.RISK_URGENT_POWER_OFF -> "立即断电停用"
        DiagnosticRecord.RISK_SUGGEST_REPAIR -> "建议联系报修"
        else -> "可先自助排查"
    }

    fun buildChannelAdvice(
        warrantyActive: Boolean,
        riskLevel: String,
        referencePriceRange: String
    ): String {
        // Within warranty, the advice is fixed and ignores both the risk level and the price
        // range.
        return if (warrantyActive) {
            "保修期内：建议优先拨打品牌官方售后预约免费上门检测，保留购机发票与机身 SN 序列号；切勿自行拆封主控板或压缩机，以免影响整机保修权益。"
        } else {
            // Only "URGENT_POWER_OFF" changes the sentence; both other levels get the "retry the
            // checklist first" wording.
            val urgency = if (riskLevel == DiagnosticRecord.RISK_URGENT_POWER_OFF) {
                "请先断电并联系具备资质的维修技师处理。"
            } else {
                "若按下方排查步骤仍未恢复，再预约维修以免产生无效上门费。"
            }
            "已过保 / 未知保修：$urgency 常见维修参考价区间 $referencePriceRange（视配件型号与上门距离浮动）。"
        }
    }

    /**
     * The checks run in order and the first hit returns. For example, [no cooling/heating] with a
     * note containing "冒烟" is urgent, because the note check comes before the repair rule.
     */
    private fun evaluateRiskLevel(
        applianceType: String,
        symptoms: List<String>,
        customNote: String
    ): String {
        // Trip/error or leak alone is always urgent, whatever the appliance type.
        if (symptoms.any { it == SYMPTOM_POWER_TRIP_OR_ERROR || it == SYMPTOM_WATER_LEAK }) {
            return DiagnosticRecord.RISK_URGENT_POWER_OFF
        }
        // These are substring checks on the trimmed note, so the keywords match anywhere in free
        // text.
        if (customNote.contains("焦糊") || customNote.contains("冒烟") || customNote.contains("漏电") ||
            customNote.contains("火花") || customNote.contains("跳闸")
        ) {
            return DiagnosticRecord.RISK_URGENT_POWER_OFF
        }
        if (symptoms.any { it == SYMPTOM_NO_COOL_HEAT || it == SYMPTOM_NO_POWER_BUTTON }) {
            return DiagnosticRecord.RISK_SUGGEST_REPAIR
        }
        // Counts distinct cleaned symptoms. Noise, odor and weak airflow together reach 3 and give
        // "SUGGEST_REPAIR", even though none of them does on its own.
        if (symptoms.size >= 3) return DiagnosticRecord.RISK_SUGGEST_REPAIR
        // Odor alone escalates only for water heaters and range hoods; a fridge with only odor
        // stays "DIY_CHECKABLE".
        if ((applianceType == TYPE_WATER_HEATER || applianceType == TYPE_RANGE_HOOD) &&
            symptoms.contains(SYMPTOM_ODOR_MOLD)
        ) {
            return DiagnosticRecord.RISK_SUGGEST_REPAIR
        }
        return DiagnosticRecord.RISK_DIY_CHECKABLE
    }

    private fun buildSafetyNotice(
        riskLevel: String,
        applianceType: String,
        symptoms: List<String>
    ): String {
        return when (riskLevel) {
            DiagnosticRecord.RISK_URGENT_POWER_OFF -> buildString {
                append("检测到高危电路/渗漏信号：请立即关闭「")
                append(applianceType)
                append("」电源开关并拔掉插头（勿湿手操作），")
                // The extra valve-and-water sentence appears only when the leak symptom is
                // present; a trip-only or note-triggered urgent notice omits it.
                if (symptoms.contains(SYMPTOM_WATER_LEAK)) {
                    append("同时关闭进水角阀并擦干地面及插座周边积水，")
                }
                append("切勿反复通电试机。")
            }
            DiagnosticRecord.RISK_SUGGEST_REPAIR -> buildString {
                append("涉及「")
                append(applianceType)
                append("」核心制冷/加热或主板控制部件，建议先完成外部插排与复位排查；若仍异常请尽快转交售后工程师检修。")
            }
            else -> buildString {
                append("当前症状以滤网堵塞、风道积灰或摆放共振为主，可在断电状态下按下方清单逐项自助排查。")
            }
        }
    }

    private fun buildProbableCauses(
        applianceType: String,
        symptoms: List<String>
    ): List<String> {
        // Causes are appended in a fixed symptom order, independent of selection order, so later
        // symptoms are the ones lost to truncation.
        val causes = mutableListOf<String>()

        if (symptoms.contains(SYMPTOM_POWER_TRIP_OR_ERROR)) {
            when (applianceType) {
                TYPE_WATER_HEATER -> {
                    causes.add("加热管老化或内胆绝缘层渗水触发漏电保护")
                    causes.add("温控探头异常或安全防干烧保护动作")
                }
                TYPE_AC -> {
                    causes.add("内外机通信信号线松动或压缩机过载保护")
                    causes.add("供电电压波动或墙插负载过高引发跳闸")
                }
                else -> {
                    causes.add("电源插排受潮/过载或内部线路绝缘下降")
                    causes.add("主控板传感器触发故障保护代码")
                }
            }
        }

        if (symptoms.contains(SYMPTOM_WATER_LEAK)) {
            when (applianceType) {
                TYPE_FRIDGE -> causes.add("冷藏室后壁排水孔被食物残渣冻堵导致化霜水外溢")
                TYPE_AC -> causes.add("室内机冷凝水排水管折弯堵塞或接水盘倾斜")
                TYPE_WATER_PURIFIER -> causes.add("滤瓶 O 型圈老化、PE 管快插接头未插到位或水压过高")
                TYPE_WASHER -> causes.add("进水管密封圈老化、门封条夹带异物或排水泵过滤盖未拧紧")
                else -> causes.add("进排水管接头松动、密封垫圈老化或接水盒溢出")
            }
        }

        if (symptoms.contains(SYMPTOM_NO_COOL_HEAT)) {
            when (applianceType) {
                TYPE_FRIDGE -> {
                    causes.add("门封条变形漏冷或温控档位设置不当")
                    causes.add("散热两侧空间不足或压缩机启动器故障")
                }
                TYPE_AC -> {
                    causes.add("过滤网或外机冷凝器积灰严重导致散热不良")
                    causes.add("制冷剂偏少、四通阀卡滞或外机电容衰减")
                }
                TYPE_WATER_HEATER -> causes.add("加热管结垢严重、镁棒消耗殆尽或混水阀串水")
                else -> causes.add("温控传感器偏移或核心加热/制冷元件性能衰减")
            }
        }

        if (symptoms.contains(SYMPTOM_NOISE_VIBRATION)) {
            when (applianceType) {
                TYPE_FRIDGE -> causes.add("机身未放平贴墙共振，或内部风道结冰刮擦风扇叶")
                TYPE_WASHER -> causes.add("底脚未调平、衣物缠绕偏心或滚筒减震器阻尼衰减")
                TYPE_RANGE_HOOD -> causes.add("叶轮油垢附着失衡或止回阀片开合碰撞")
                else -> causes.add("机身底脚不平产生共振，或风扇叶轮附着灰尘/异物")
            }
        }

        // Odor causes are the same for every appliance type.
        if (symptoms.contains(SYMPTOM_ODOR_MOLD)) {
            causes.add("潮湿部件或滤网长期未清洗滋生霉菌、水垢")
            causes.add("排水存水弯干涸或止回阀密封不严导致反味")
        }

        if (symptoms.contains(SYMPTOM_WEAK_AIRFLOW)) {
            when (applianceType) {
                TYPE_RANGE_HOOD -> causes.add("油网/叶轮油泥堵塞，或公共烟道止回阀卡滞")
                TYPE_AC -> causes.add("内机滤网及贯流风轮积灰堵塞进出风道")
                else -> causes.add("进风滤网积尘严重或风道存在遮挡")
            }
        }

        if (symptoms.contains(SYMPTOM_WATER_FLOW_ABNORMAL)) {
            when (applianceType) {
                TYPE_WATER_PURIFIER -> causes.add("PP 棉/RO 反渗透滤芯堵塞或增压泵压力不足")
                TYPE_WATER_HEATER -> causes.add("花洒滤网结垢堵塞或冷热水进水角阀未全开")
                else -> causes.add("进水口滤网水垢泥沙堵塞或水压偏低")
            }
        }

        if (symptoms.contains(SYMPTOM_NO_POWER_BUTTON)) {
            causes.add("墙插供电异常、漏保开关跳开或插座内部接触不良")
            causes.add("触控面板受潮锁定（如误触童锁）或电源板电容失效")
        }

        // Reached when no listed symptom matched, for example an empty list or only unknown
        // labels.
        if (causes.isEmpty()) {
            causes.add("日常积灰、耗材衰减或外部供电连接松动")
            causes.add("部件季节性温湿度变化引发的偶发异常")
        }

        // With trip/error, leak and no cooling on an air conditioner, there are 2+1+2 = 5 causes,
        // and `take(4)` drops the last cooling cause.
        return causes.distinct().take(4)
    }

    private fun buildDiySteps(
        riskLevel: String,
        applianceType: String,
        symptoms: List<String>
    ): List<String> {
        val steps = mutableListOf<String>()

        // The urgent path returns early with its own list, skipping the general steps. It is not
        // truncated, and at most it holds 1+1+2+1 = 5 steps.
        if (riskLevel == DiagnosticRecord.RISK_URGENT_POWER_OFF) {
            steps.add("立即断开设备插头或空气开关，确认无焦糊味与明水蔓延")
            if (symptoms.contains(SYMPTOM_WATER_LEAK)) {
                steps.add("关闭对应进水角阀，清理地板及插座附近水渍并保持通风干燥")
            }
            if (symptoms.contains(SYMPTOM_POWER_TRIP_OR_ERROR)) {
                steps.add("拍照记录显示屏故障代码（如 E1/E4 等），拔下后勿反复通电合闸")
                steps.add("核对同回路是否同时开启大功率电器，排除插排自身过载问题")
            }
            steps.add("检查设备保修状态，直接通过「转维修工单」登记并联系售后上门")
            return steps.distinct()
        }

        // Every non-urgent diagnosis starts with this power and lock check.
        steps.add("断电后检查电源插头、插座是否松动发黑，确认未误开启童锁/定时模式")

        // Cooling and airflow share one branch, so selecting both still adds a single step.
        if (symptoms.contains(SYMPTOM_NO_COOL_HEAT) || symptoms.contains(SYMPTOM_WEAK_AIRFLOW)) {
            when (applianceType) {
                TYPE_FRIDGE -> {
                    steps.add("清理门封条缝隙并贴合测试夹纸张检查密封性，保证机身两侧留出 10cm 散热距")
                }
                TYPE_AC -> {
                    steps.add("拆下室内机防尘滤网用清水冲洗晾干，检查外机周围 50cm 无杂物遮挡")
                }
                TYPE_RANGE_HOOD -> {
                    steps.add("拆洗油网及集油盒，检查烟道止回阀挡板是否顺畅开启")
                }
                else -> {
                    steps.add("清洁设备进出风口滤网与散热孔灰尘，确认运行档位设置正确")
                }
            }
        }

        if (symptoms.contains(SYMPTOM_NOISE_VIBRATION)) {
            steps.add("调整机身四个底脚螺丝至水平稳固，与墙体/橱柜保持至少 3–5cm 防共振间距")
        }

        if (symptoms.contains(SYMPTOM_ODOR_MOLD)) {
            steps.add("使用中性清洁剂或小苏打温水擦拭内壁、密封条与积水盒后彻底晾干通风")
        }

        if (symptoms.contains(SYMPTOM_WATER_FLOW_ABNORMAL)) {
            steps.add("检查进水角阀是否完全拧开，拆下水龙头起泡器或进水口滤网冲洗水垢杂质")
            if (applianceType == TYPE_WATER_PURIFIER) {
                steps.add("前往「滤芯耗材」Tab 核对各级滤芯是否超期，必要时一键更换重置周期")
            }
        }

        if (symptoms.contains(SYMPTOM_NO_POWER_BUTTON)) {
            steps.add("用其他正常小家电测试当前墙插是否通电，若面板有按键锁图标长按 3 秒解锁")
        }

        // The closing step is appended last and can be cut off. A water purifier with no
        // cooling/heating, noise, odor and abnormal water flow builds 7 steps, and `take(5)` keeps
        // only the first five, dropping both the filter step and this one.
        steps.add("完成上述排查后观察运行 15 分钟，若恢复正常可点「已自助解决」，否则一键转维修工单")

        return steps.distinct().take(5)
    }

    /**
     * Uses three tiers: urgent by type, then cooling or power failures by type, then a flat
     * default.
     */
    private fun estimateRepairPriceRange(
        applianceType: String,
        symptoms: List<String>,
        riskLevel: String
    ): String {
        if (riskLevel == DiagnosticRecord.RISK_URGENT_POWER_OFF) {
            return when (applianceType) {
                TYPE_FRIDGE, TYPE_AC -> "¥180–¥550"
                TYPE_WASHER, TYPE_WATER_HEATER -> "¥150–¥420"
                else -> "¥120–¥350"
            }
        }
        // Only reached at "SUGGEST_REPAIR" or "DIY_CHECKABLE", so an urgent leak never lands in
        // these ranges.
        if (symptoms.contains(SYMPTOM_NO_COOL_HEAT) || symptoms.contains(SYMPTOM_NO_POWER_BUTTON)) {
            return when (applianceType) {
                TYPE_AC -> "¥150–¥480"
                TYPE_FRIDGE -> "¥160–¥450"
                else -> "¥100–¥320"
            }
        }
        // Also covers "SUGGEST_REPAIR" cases reached through the symptom-count or odor rules.
        return "¥60–¥180"
    }
}
