/*
 * Implements InputResources for Android. Each call goes to a shared helper along with the
 * application context, and a new PersonalStore is made per call, so this class keeps no state of
 * its own.
 */
package st.clest.ime

import android.content.Context

class AndroidInputResources(context: Context) : InputResources {
    /**
     * Only the application context is kept, not the context passed in.
     */
    private val app = context.applicationContext

    override fun prepare(
        owner: ReplyLane,
        configuration: () -> InputConfiguration,
        done: (Result<PreparedInputEngine>) -> Unit,
    ): AutoCloseable = EngineResources.prepare(app, owner, configuration, done)

    override fun prediction(
        owner: ReplyLane,
        done: (Result<PredictionModelResource>) -> Unit,
    ): AutoCloseable = EngineResources.preparePrediction(app, owner, done)

    override fun configuration() = DoublePinyinSchemes.configuration(app)

    override fun stamp(): Long = ResourceStore.stamp(app)

    override fun personalStamp(): String = PersonalStore(app).currentStamp()

    override fun restore(engine: Engine, known: String?): String? =
        PersonalStore(app).restore(engine, known)

    /**
     * The expected stamp and the failure callback are passed through unchanged.
     */
    override fun save(engine: Engine, expected: String, failed: () -> Unit): String =
        PersonalStore(app).save(engine, expected, failed)
}
