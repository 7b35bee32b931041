(() => {
    // Clicks the order list's next-page (or "more") control; false when there is none to click.
    const label = /^(다음|다음\s*페이지|다음\s*목록|더\s*보기|(주문|결제)\s*내역\s*더\s*보기|next|›|»|>)$/i;
    const next = Array.from(document.querySelectorAll('a, button, [role="button"]')).find(el => {
        const text = ((el.innerText || el.textContent || '').trim() || el.getAttribute('aria-label') || '').trim();
        const off = el.disabled || el.getAttribute('aria-disabled') === 'true' || /disabled/i.test(el.getAttribute('class') || '');
        return !off && (label.test(text) || /(^|[\s_-])next($|[\s_-])/i.test(el.getAttribute('class') || ''));
    });
    if (!next) return false;
    next.click();
    return true;
})()
