// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** The item meta kinds: plain, player head and firework. */
public final class ItemMetas {

    private ItemMetas() {
    }

    public static ItemMeta forType(Material type) {
        // Only a player head gets a meta of its own kind here; every other material, firework
        // rockets included, gets the plain one, while Bukkit gives firework rockets and many other
        // materials their own meta.
        return type == Material.PLAYER_HEAD ? new Skull() : new Base();
    }

    static FireworkMeta firework() {
        return new Firework();
    }

    static class Base implements ItemMeta {
        private Component displayName;
        private List<Component> lore;
        private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public List<Component> lore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void lore(List<? extends Component> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void addItemFlags(ItemFlag... itemFlags) {
            flags.addAll(List.of(itemFlags));
        }

        @Override
        public Base clone() {
            try {
                Base copy = (Base) super.clone();
                copy.lore = lore == null ? null : new ArrayList<>(lore);
                copy.flags = EnumSet.copyOf(flags);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static final class Skull extends Base implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    static final class Firework extends Base implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(effect);
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 127) throw new IllegalArgumentException("Power must be 0-127");
            this.power = power;
        }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }
}
