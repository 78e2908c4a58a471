package com.zendefen.mpesal400enc.config

import com.zendefen.mpesal400enc.TestLan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    @Before
    fun setUp() = runBlocking {
        TestLan.resetDatabases()
        // Each test starts from freshly seeded defaults.
        ConfigManager.initialize(RuntimeEnvironment.getApplication())
    }

    private fun configs() = runBlocking { ConfigManager.getAllConfigs() }

    @Test
    fun defaultsAreSeededOnceWithMpesaActive() = runBlocking {
        // A second initialize adds no duplicates; there are still two configs.
        ConfigManager.initialize(RuntimeEnvironment.getApplication())
        assertEquals(setOf("MPESA" to true, "Bank Template" to false), configs().map { it.name to it.isDefault }.toSet())
        assertEquals("MPESA", ConfigManager.getActiveConfig()?.name)

        ConfigManager.deleteConfig(configs().first { it.name == "MPESA" }.id)
        // With one config left, initialize adds nothing back.
        ConfigManager.initialize(RuntimeEnvironment.getApplication())
        assertEquals(listOf("Bank Template"), configs().map { it.name })
    }

    @Test
    fun savedConfigsListNewestFirstAndReplaceTheSameId() = runBlocking {
        // A createdAt one second ahead makes this the newest, so it lists first.
        val id = ConfigManager.saveConfig(TransactionConfig(name = "KCB", createdAt = System.currentTimeMillis() + 1000)).toInt()
        assertEquals("KCB", configs().first().name)
        // copy keeps the id, so the save replaces the row; the count stays at 3.
        ConfigManager.saveConfig(configs().first().copy(name = "DTB"))
        assertEquals(listOf(id to "DTB"), configs().filter { it.id == id }.map { it.id to it.name })
        assertEquals(3, configs().size)
    }

    @Test
    fun setActiveLeavesExactlyOneActive() = runBlocking {
        val bank = configs().first { it.name == "Bank Template" }
        ConfigManager.setActiveConfig(bank.id)
        assertEquals(listOf("Bank Template"), configs().filter { it.isDefault }.map { it.name })
        assertEquals(bank.id, ConfigManager.getActiveConfig()?.id)
    }

    @Test
    fun patternsJsonTurnsIntoParsingPatternsAndBack() {
        val mpesa = ConfigManager.parsePatternsFromJson(TransactionConfig().parsingPatterns)
        assertEquals(listOf("code", "amount", "sender", "phone", "date", "time", "balance"), mpesa.map { it.field })
        // Group 0 means the phone field takes the whole match.
        assertEquals(0, mpesa.first { it.field == "phone" }.group)
        assertEquals(mpesa, ConfigManager.parsePatternsFromJson(ConfigManager.patternsToJson(mpesa)))

        val bank = ConfigManager.parsePatternsFromJson(configs().first { it.name == "Bank Template" }.parsingPatterns)
        assertEquals(listOf("ref", "amount", "account", "date", "time"), bank.map { it.field })
    }
}
