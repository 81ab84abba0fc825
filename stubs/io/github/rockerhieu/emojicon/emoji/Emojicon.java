// Stand-in for the Emojicon library (io.github.rockerhieu.emojicon), which no registry serves:
// one emoji, held as its text.
package io.github.rockerhieu.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
