package com.danielstone.materialaboutlibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for material-about-library: the cards of an about screen, top to bottom in the order
 * they were added.
 */
public class MaterialAboutList {

    private final List<MaterialAboutCard> cards;

    private MaterialAboutList(Builder builder) {
        this.cards = builder.cards;
    }

    public List<MaterialAboutCard> getCards() {
        return cards;
    }

    public static class Builder {

        private final List<MaterialAboutCard> cards = new ArrayList<>();

        public Builder addCard(MaterialAboutCard card) {
            cards.add(card);
            return this;
        }

        public MaterialAboutList build() {
            return new MaterialAboutList(this);
        }
    }
}
