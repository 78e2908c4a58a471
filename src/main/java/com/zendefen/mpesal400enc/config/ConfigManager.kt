/*
 * Wraps the configuration DAO in a process-wide singleton, seeds two starter configurations when
 * the table is empty, and converts parsing patterns to and from JSON with Gson. initialize must
 * finish before any other database call, because the lateinit DAO is only assigned there and an
 * earlier call throws. Choosing the active configuration goes through setActiveConfig, which
 * clears every flag before setting one.
 */
package com.zendefen.mpesal400enc.config

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ConfigManager {
    private lateinit var configDao: ConfigDao
    private val gson = Gson()
    
    suspend fun initialize(context: Context) {
        configDao = ConfigDatabase.getDatabase(context).configDao()
        
        // Create default configurations if none exist
        if (configDao.getCount() == 0) {
            createDefaultConfigs()
        }
    }
    
    suspend fun getActiveConfig(): TransactionConfig? {
        return configDao.getActiveConfig()
    }
    
    suspend fun getAllConfigs(): List<TransactionConfig> {
        return configDao.getAll()
    }
    
    suspend fun saveConfig(config: TransactionConfig): Long {
        return configDao.insert(config)
    }
    
    suspend fun deleteConfig(id: Int) {
        configDao.delete(id)
    }
    
    suspend fun setActiveConfig(id: Int) {
        // Clearing first leaves at most the chosen row flagged, and an id with no matching row
        // leaves no configuration active.
        configDao.setAllInactive()
        configDao.setActive(id)
    }
    
    fun parsePatternsFromJson(json: String): List<ParsingPattern> {
        // The anonymous TypeToken keeps the List element type, so Gson builds ParsingPattern
        // objects rather than generic maps.
        return gson.fromJson(json, object : TypeToken<List<ParsingPattern>>() {}.type)
    }
    
    fun patternsToJson(patterns: List<ParsingPattern>): String {
        return gson.toJson(patterns)
    }
    
    /**
     * Seeds an MPESA entry that relies on TransactionConfig defaults, and an inactive bank
     * template whose patterns JSON has the shape parsePatternsFromJson reads.
     */
    private suspend fun createDefaultConfigs() {
        // MPESA
        val mpesaConfig = TransactionConfig(
            name = "MPESA",
            description = "Standard MPESA transaction parser",
            color = "#4CAF50"
        )
        configDao.insert(mpesaConfig)
        
        // Template for banks
        val templateConfig = TransactionConfig(
            name = "Bank Template",
            description = "Template for bank transactions",
            color = "#2196F3",
            senderNumber = ".*BANK.*",
            nameKeywords = "credited,account,amt,ref",
            parsingPatterns = """[
    {"field": "ref", "regex": "Ref[\\\\.:]\\\\s*(\\\\w+)", "group": 1},
    {"field": "amount", "regex": "Amt[\\\\.:]\\\\s*([\\\\d,]+)", "group": 1},
    {"field": "account", "regex": "Acc[\\\\.:]\\\\s*(\\\\d+)", "group": 1},
    {"field": "date", "regex": "Date[\\\\.:]\\\\s*(\\\\d+/\\\\d+/\\\\d+)", "group": 1},
    {"field": "time", "regex": "Time[\\\\.:]\\\\s*(\\\\d+:\\\\d+)", "group": 1}
]""",
            displayTemplate = "[BANK] {time} Acc:{account} Ksh {amount}",
            storageTemplate = "ID:{id}|BANK:{ref}|{display}",
            isDefault = false
        )
        configDao.insert(templateConfig)
    }
}
