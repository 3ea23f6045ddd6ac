/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.lang;

/**
 * A singly linked chain whose links carry their own next pointer. One link object may head the
 * chains of several holders, so a link already in the chain is not added again, and a removed
 * link keeps its next pointer for the holders that still start at it.
 */
public abstract class ResponsibilityChain {

    public interface ChainNode {

        ChainNode getNext();

        /**
         * @return the previous next link
         */
        ChainNode setNext(ChainNode next);
    }

    public static ChainNode addNode(ChainNode head, ChainNode node) {
        if (contains(head, node)) {
            return head;
        }
        node.setNext(null);
        if (head == null) {
            return node;
        }
        ChainNode tail = head;
        while (tail.getNext() != null) {
            tail = tail.getNext();
        }
        tail.setNext(node);
        return head;
    }

    public static ChainNode addNode(ChainNode head, int pos, ChainNode node) {
        if (contains(head, node)) {
            return head;
        }
        if (pos <= 0 || head == null) {
            node.setNext(head);
            return node;
        }
        ChainNode prev = head;
        for (int i = 1; i < pos && prev.getNext() != null; i++) {
            prev = prev.getNext();
        }
        node.setNext(prev.getNext());
        prev.setNext(node);
        return head;
    }

    public static ChainNode removeNode(ChainNode head, ChainNode node) {
        if (head == null) {
            return null;
        }
        if (head == node) {
            return head.getNext();
        }
        for (ChainNode prev = head; prev.getNext() != null; prev = prev.getNext()) {
            if (prev.getNext() == node) {
                prev.setNext(node.getNext());
                break;
            }
        }
        return head;
    }

    private static boolean contains(ChainNode head, ChainNode node) {
        for (ChainNode link = head; link != null; link = link.getNext()) {
            if (link == node) {
                return true;
            }
        }
        return false;
    }
}
