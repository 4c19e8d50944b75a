/*
 * Tracks which cover-art request is the latest so that results from older requests can be
 * rejected. begin() creates a Binding and makes it the current one. isCurrent and the two artwork
 * queries compare a binding against that current one, so a later begin, clear or close invalidates
 * every earlier binding. After close, begin returns a binding with generation -1 that is never
 * current.
 */
package top.beldator.musictv.player.artwork;

/**
 * Lifecycle owner for cover requests. Each request gets a new binding, and a result may only be
 * applied while its binding is still the current one.
 */
public final class ArtworkRequestState {
    private long generation;
    private Binding current;
    private boolean closed;

    public Binding begin() {
        return begin(false);
    }

    public Binding begin(boolean hasMetadataArtwork) {
        if (closed) {
            return new Binding(-1L, hasMetadataArtwork);
        }
        generation++;
        current = new Binding(generation, hasMetadataArtwork);
        return current;
    }

    public boolean isCurrent(Binding binding) {
        // Object identity decides currency, not the generation number, which only labels bindings
        // through getGeneration.
        return !closed && binding != null && binding == current;
    }

    public boolean hasMetadataArtwork(Binding binding) {
        return isCurrent(binding) && binding.metadataArtwork;
    }

    public boolean canUseScrapedFallback(Binding binding) {
        // Scraped art is allowed only for a current request that had no metadata artwork.
        return isCurrent(binding) && !binding.metadataArtwork;
    }

    public void clear() {
        current = null;
        generation++;
    }

    public void close() {
        closed = true;
        current = null;
        generation++;
    }

    public static final class Binding {
        private final long generation;
        private final boolean metadataArtwork;

        private Binding(long generation, boolean metadataArtwork) {
            this.generation = generation;
            this.metadataArtwork = metadataArtwork;
        }

        public long getGeneration() { return generation; }
    }
}
