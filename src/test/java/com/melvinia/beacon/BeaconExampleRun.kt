package com.melvinia.beacon

import com.melvinia.beacon.internal.core.data.MoshiParser
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.helpdocs.HelpDocsServer

/**
 * The SDK's example run: drives the SDK as a host app does, against the help-docs stand-in.
 * Steps come from -Dexample, separated by ';': `build [json args]` runs Beacon.Builder with the
 * app's context, beacon id and logs flag; `Beacon.method [json args]` calls a static method of the
 * facade, `repo.method …` one of Beacon.getRepositoryInstance(), `datastore.method …` one of the
 * SDK's datastore (to show what was stored). Each step prints its result or what it threw.
 * Run: mvn -q test -Dtest=BeaconExampleRun -Dexample='build "beacon-demo-1"; repo.searchArticles "reading"'
 */
@RunWith(RobolectricTestRunner::class)
class BeaconExampleRun {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() = HelpDocsServer().use {
        val script = System.getProperty("example") ?: DEFAULT
        script.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val name = step.substringBefore(' ')
            val args = MoshiParser.adapter(List::class.java, Any::class.java).fromJson("[${step.substringAfter(' ', "")}]")!!
            val result = try {
                when {
                    name == "build" -> Beacon.Builder().withContext(app).withBeaconId(args[0] as String)
                        .withLogsEnabled(args.getOrNull(1) == true).build().let { "built" }
                    name.startsWith("repo.") -> call(Beacon.getRepositoryInstance(), name, args)
                    name.startsWith("datastore.") -> call(Beacon.datastore(), name, args)
                    else -> call(null, name, args)
                }
            } catch (e: InvocationTargetException) {
                e.targetException
            } catch (e: RuntimeException) {
                e
            }
            println("> $step\n  " + when (result) {
                is Throwable -> "threw ${result.javaClass.simpleName}: ${result.message}"
                is List<*> -> "${result.size} items" + result.joinToString("") { "\n  - $it" }
                else -> result ?: "done"
            })
        }
    }

    private fun call(target: Any?, step: String, args: List<Any?>): Any? {
        val type = target?.javaClass ?: Beacon::class.java
        val method = type.methods.first { it.name == step.substringAfter('.') && it.parameterCount == args.size }
        val values = method.genericParameterTypes.mapIndexed { i, t ->
            val raw = (if (t is ParameterizedType) t.rawType else t) as Class<*>
            val typeArgs = (t as? ParameterizedType)?.actualTypeArguments?.map { it as Class<*> } ?: emptyList()
            MoshiParser.adapter(raw, *typeArgs.toTypedArray())
                .fromJson(args[i]?.let { MoshiParser.adapter(Any::class.java).toJson(it) } ?: "null")
        }
        return method.invoke(target, *values.toTypedArray())
    }

    companion object {
        val DEFAULT = """
            Beacon.beaconId; build ""; build "beacon-demo-1"; Beacon.beaconId; Beacon.version;
            Beacon.email; Beacon.identify "ann@example.com", "Ann Lee"; Beacon.email;
            Beacon.identify "ann@example.com", "Ann Lee", "Welnoria", "Coach", "not a url"; datastore.getBeaconUser;
            Beacon.identify "ann@example.com", "Ann Lee", "Welnoria", "Coach", "https://example.com/ann.png";
            Beacon.addAttributeWithKey "plan", "gold"; Beacon.addAttributeWithKey "device", "pixel 8";
            Beacon.removeAttribute "device"; datastore.getBeaconUser;
            Beacon.setSessionAttributes {"screen": " home ", "": "x", "step": "2"}; datastore.getSessionAttributes;
            Beacon.setSessionAttributes {"a1":"1","a2":"2","a3":"3","a4":"4","a5":"5","a6":"6","a7":"7","a8":"8","a9":"9","a10":"10","a11":"11","a12":"12","a13":"13","a14":"14","a15":"15","a16":"16","a17":"17","a18":"18","a19":"19","a20":"20"};
            Beacon.setFirebaseCloudMessagingToken "fcm-1"; datastore.getPushTokenRegistered;
            Beacon.addPreFilledForm {"email": "ann@example.com", "name": "Ann", "subject": "Sync", "message": "", "customFields": {"7": "Pixel"}, "attachments": []};
            datastore.getPreFilledForm; Beacon.prefilledFormReset; datastore.getPreFilledForm;
            Beacon.setOverrideChatEnabled false; datastore.getBeaconConfigOverrides; Beacon.chatEnabled;
            Beacon.setOverrideSuggestedArticles ["face-reading", "low-light"]; datastore.getSuggestionArticles;
            repo.getSuggestions; repo.searchArticles "reading"; repo.searchArticles "strap"; repo.getArticleById "low-light";
            repo.getArticleById "no-such-article";
            Beacon.logout; Beacon.userHasEmail; Beacon.identify "bo@example.com", "Bo Park"; Beacon.email; datastore.getBeaconUser
        """.trimIndent()
    }
}
