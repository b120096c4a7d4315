/*
 * Builds input engines and prediction models from stored resources through three named preparers,
 * each paired with a closer that releases what it built. Each public method captures the
 * application context and passes a preparer, a loader lambda and the caller's callback to the
 * given ReplyLane, returning the AutoCloseable it yields. Loaders begin an ExecutionTrace span for
 * each stage and end it in a finally block, so a span is closed even when its stage throws. Once
 * an Engine exists, an exception from any later step closes that engine before being rethrown.
 */
package st.clest.ime

import android.content.Context
import org.json.JSONArray

object EngineResources {
    /**
     * The closer gets a PreparedInputEngine and closes only its inner engine.
     */
    private val source =
        ResourcePreparer<PreparedInputEngine>("cle.st-resources") {
            it.engine.close()
        }
    /**
     * This closer closes the Engine itself, because nothing wraps it here.
     */
    private val localSource =
        ResourcePreparer<Engine>("cle.st-local-resources") {
            it.close()
        }
    private val models =
        ResourcePreparer<PredictionModelResource>("cle.st-models") {
            it.close()
        }

    /**
     * Builds an engine with corrections and configuration but without the stamp check or
     * personal-data restore that load performs.
     */
    fun prepareLocal(
        context: Context,
        owner: ReplyLane,
        configuration: () -> InputConfiguration = {
            DoublePinyinSchemes.configuration(context.applicationContext)
        },
        done: (Result<Engine>) -> Unit,
    ): AutoCloseable {
        // The loader captures only the application context, not the context passed in.
        val app = context.applicationContext
        return owner.prepare(
            localSource,
            {
                val bundleSpan = ExecutionTrace.begin(ExecutionTrace.Stage.RESOURCE_BUNDLE)
                val bundle =
                    try {
                        ResourceStore.load(app)
                    } finally {
                        ExecutionTrace.end(bundleSpan)
                    }
                val createSpan = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CREATE)
                val engine =
                    try {
                        Engine(bundle)
                    } finally {
                        ExecutionTrace.end(createSpan)
                    }
                // From here the engine exists, so any failure closes it before the error
                // propagates.
                try {
                    val correctionsSpan = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CORRECTIONS)
                    try {
                        // Corrections from the bundle go to the engine before the configuration is
                        // applied.
                        engine.call("corrections", "entries" to JSONArray(bundle.corrections))
                    } finally {
                        ExecutionTrace.end(correctionsSpan)
                    }
                    val configureSpan = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CONFIGURE)
                    try {
                        // configuration() runs here inside the loader, not when prepareLocal is
                        // called.
                        apply(configuration(), engine)
                    } finally {
                        ExecutionTrace.end(configureSpan)
                    }
                    engine
                } catch (error: Exception) {
                    engine.close()
                    throw error
                }
            },
            done,
        )
    }

    /**
     * The span covers both reading the model from ResourceStore and constructing the
     * PredictionModelResource.
     */
    fun preparePrediction(
        context: Context,
        owner: ReplyLane,
        done: (Result<PredictionModelResource>) -> Unit,
    ): AutoCloseable {
        val app = context.applicationContext
        return owner.prepare(
            models,
            {
                val span = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_PREDICTION)
                try {
                    PredictionModelResource(ResourceStore.predictionModel(app))
                } finally {
                    ExecutionTrace.end(span)
                }
            },
            done,
        )
    }

    /**
     * The full path: load adds a resource stamp and restored personal data to the engine.
     */
    fun prepare(
        context: Context,
        owner: ReplyLane,
        configuration: () -> InputConfiguration = {
            DoublePinyinSchemes.configuration(context.applicationContext)
        },
        done: (Result<PreparedInputEngine>) -> Unit,
    ): AutoCloseable {
        val app = context.applicationContext
        return owner.prepare(source, { load(app, configuration) }, done)
    }

    private fun load(
        context: Context,
        configuration: () -> InputConfiguration,
    ): PreparedInputEngine {
        // The stamp is read before loading so that a second read after the engine is built can
        // detect resources that changed in between.
        val stamp = ResourceStore.stamp(context)
        val bundleSpan = ExecutionTrace.begin(ExecutionTrace.Stage.RESOURCE_BUNDLE)
        val bundle =
            try {
                ResourceStore.load(context)
            } finally {
                ExecutionTrace.end(bundleSpan)
            }
        val createSpan = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CREATE)
        val engine =
            try {
                Engine(bundle)
            } finally {
                ExecutionTrace.end(createSpan)
            }
        // If the stamps differ, check throws IllegalStateException, and the catch below closes the
        // engine before rethrowing.
        return try {
            // Resources changed while the bundle was being loaded
            check(stamp == ResourceStore.stamp(context)) { "词库资源已变化，请重新打开键盘" }
            val correctionsSpan = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CORRECTIONS)
            try {
                engine.call("corrections", "entries" to JSONArray(bundle.corrections))
            } finally {
                ExecutionTrace.end(correctionsSpan)
            }
            val personalSpan = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_PERSONAL)
            val personal =
                try {
                    // The value returned by restore is kept and stored in the result.
                    PersonalStore(context).restore(engine)
                } finally {
                    ExecutionTrace.end(personalSpan)
                }
            // configuration() is evaluated once, so the value applied to the engine is the same
            // one stored in the result.
            val current = configuration()
            val configureSpan = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CONFIGURE)
            try {
                apply(current, engine)
            } finally {
                ExecutionTrace.end(configureSpan)
            }
            // The result carries the stamp taken before loading, not the one re-read for the
            // check.
            PreparedInputEngine(engine, stamp, personal, current)
        } catch (error: Exception) {
            engine.close()
            throw error
        }
    }
}
