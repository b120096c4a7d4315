/*
 * Publishes a prediction batch to the keyboard only if nothing relevant changed since it was
 * computed.
 */
package st.clest.ime

internal suspend fun offerPredictionBatch(service: ClestImeService, batch: PredictionBatch, generation: Long, predictionSequence: Long) {
    val anchor = service.readAnchor(batch.epoch)
    // Any mismatch in generation, epoch, token, activation, session, revision, anchor or personal
    // stamp, or an active composition, silently discards the batch.
    if (service.dead || !service.visible || service.sensitive || service.input.generation != generation || batch.epoch != service.epoch || batch.token != predictionSequence || !FeaturePlugins.matchesActivation(service, "prediction", batch.activation) || service.snapshot.optLong("session") != batch.session || service.snapshot.optLong("revision") != batch.revision || service.snapshot.hasComposition() || anchor != batch.anchor || PersonalStore(service).currentStamp() != batch.personalStamp) return
    service.predictionBatch = batch
    service.keyboard.setPredictions(PredictionOffer(batch.token.toString(), batch.items))
}
