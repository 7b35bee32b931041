(() => {
    // Reads one screen of a shop's order list, from the page (visible text, links, images) or
    // from recognised screen lines, and returns {code, message, items, tailDate} as JSON.
    const host = location.hostname, path = location.pathname;
    const visual = Array.isArray(__householdVisualLines) ? __householdVisualLines.map(String) : null;
    const boxes = visual && typeof __householdVisualBoxes !== 'undefined' && Array.isArray(__householdVisualBoxes)
        && __householdVisualBoxes.length === visual.length ? __householdVisualBoxes : null;
    const carry = typeof __householdCarryDate === 'string' && /^\d{4}-\d{2}-\d{2}$/.test(__householdCarryDate) ? __householdCarryDate : null;
    const shop = /(^|\.)coupang\.com$/.test(host) ? 'coupang' : /(^|\.)kurly\.com$/.test(host) ? 'kurly' : /(^|\.)naver\.com$/.test(host) ? 'naver' : null;
    const source = {coupang: '쿠팡', kurly: '컬리', naver: '네이버 쇼핑'}[shop];
    const orderList = shop === 'coupang' ? /^(mc|www|m)\.coupang\.com$/.test(host) && /order\/?list/i.test(path)
        : shop === 'kurly' ? host === 'www.kurly.com' && path.startsWith('/mypage/order')
        : shop === 'naver' && host === 'order.pay.naver.com' && (path === '/' || path.startsWith('/home'));
    // Coupang shows an order's status above its products; the others show it below.
    const statusAbove = shop === 'coupang';
    const done = (code, message, items, tailDate) => JSON.stringify({code, message, items: items || [], tailDate: tailDate || null});

    // Lines: page text, or recognised lines (boxes on one row joined; a wrapped line marked cont).
    const lines = [];
    if (visual) {
        visual.forEach((text, i) => {
            const b = boxes && boxes[i], last = lines[lines.length - 1];
            const mid = b ? b.y + b.height / 2 : 0;
            if (b && last && last.box && Math.abs(mid - last.mid) < 0.012) { last.t += ' ' + text.trim(); return; }
            const cont = !!(b && last && last.box && Math.abs(b.x - last.box.x) < 0.03 && b.y - (last.box.y + last.box.height) < 0.6 * b.height);
            lines.push({t: text.trim(), box: b, mid, cont});
        });
    } else {
        const body = document.body ? document.body.innerText || '' : '';
        body.split('\n').forEach(t => lines.push({t: t.trim()}));
    }
    const text = lines.map(l => l.t).join('\n') + (visual ? '' : '\n' + (document.title || ''));
    const links = {}, imageByHref = {}, imageByAlt = {};
    if (!visual) {
        const src = img => img && (img.currentSrc || img.src || img.getAttribute('data-src')) || null;
        document.querySelectorAll('a[href]').forEach(a => {
            const img = src(a.querySelector('img')), parts = (a.innerText || '').split('\n').map(t => t.trim()).filter(Boolean);
            if (img && !imageByHref[a.href]) imageByHref[a.href] = img;
            parts.forEach(t => (links[t] = links[t] || []).push({href: a.href, img}));
        });
        document.querySelectorAll('img[alt]').forEach(img => { const alt = img.getAttribute('alt').trim(); if (alt && src(img)) imageByAlt[alt] = imageByAlt[alt] || src(img); });
    }

    const today = new Date(), iso = d => d.getFullYear() + '-' + String(d.getMonth() + 1).padStart(2, '0') + '-' + String(d.getDate()).padStart(2, '0');
    const dateOf = t => {
        const m = t.match(/^(?:(?:주문|결제|구매)\s*(?:일자?|날짜|일시)\s*[:：]?\s*)?(?:(20\d{2})\s*[.\-\/년]\s*)?(\d{1,2})\s*[.\-\/월]\s*(\d{1,2})\s*[.일]?/);
        if (!m || t.length > 40) return null;
        const rest = t.slice(m[0].length).replace(/\([^)]*\)/g, '');
        if (!m[1] && !/주문|결제|구매/.test(rest)) return null;
        if (rest.replace(/오전|오후|주문|결제|구매|완료|일시|[\d\s.:·|\-\/시분]/g, '').length > 1) return null;
        const month = +m[2], day = +m[3];
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        let year = m[1] ? +m[1] : today.getFullYear();
        const date = new Date(year, month - 1, day);
        if (date.getDate() !== day) return null;
        if (!m[1] && date > today) date.setFullYear(year - 1);
        return iso(date);
    };
    const priceRe = /([0-9]{1,3}(?:,[0-9]{3})+|[0-9]{1,8})\s*원/, qtyRe = /수량\s*[:：]?\s*(\d{1,4})|(\d{1,4})\s*개(?!월)|[x×]\s*(\d{1,3})(?!\d)/;
    const letters = t => (t.match(/[가-힣A-Za-z]/g) || []).length;
    const qtyOf = t => { const m = t.match(qtyRe); return m ? +(m[1] || m[2] || m[3]) : null; };
    const noise = /주문\s*상세|상세\s*보기|배송\s*조회|장바구니|리뷰|후기|재구매|다시\s*구매|신청|문의|판매자|더\s*보기|주문\s*(목록|내역)|(구매|결제)\s*내역|검색|필터|로켓|무료\s*배송|도착(\s*예정)?$|결제\s*(방법|수단)|카드|쿠폰|적립|포인트|^(옵션|선택|사이즈|색상|용량)\s*[:：]|^(홈|마이.*|카테고리|전체|이전|다음|닫기|확인|취소)$|\d+\s*개월|^20\d{2}$|배송비|영수증|숨기기|삭제|로그인|하기$/;
    lines.forEach(l => {
        const t = l.t, link = links[t] && links[t].shift();
        if (link) l.link = link;
        const product = link && /\/(?:vp|vm)\/products\/(\d+)|\/goods\/(\d+)|\/products\/(\d+)/.exec(link.href);
        const order = link && /[?&](?:orderId|orderNo|ordNo|order_no|orderNumber)=([\w-]+)/i.exec(link.href);
        if (product) { l.productURL = link.href; l.productID = product[1] || product[2] || product[3]; }
        if (order) l.orderID = order[1];
        let m;
        if ((l.date = dateOf(t))) l.k = 'date';
        else if ((m = t.match(/주문\s*번호\s*[:：]?\s*([A-Za-z0-9-]{6,})/))) { l.k = 'order'; l.orderID = m[1]; }
        else if (t.length <= 30 && !/신청|하기|문의|보기|조회|담기/.test(t)
                && /배송\s*완료|구매\s*확정|도착\s*완료|수령\s*완료|(취소|반품|환불)\s*(완료|됨|접수|진행|중)|^(주문\s*)?(취소|반품|환불)$|배송\s*(중|준비)|상품\s*준비|출고|결제\s*완료|주문\s*(접수|완료)|입금\s*대기|도착\s*예정|교환/.test(t)) {
            l.k = 'status';
            l.excluded = /취소|반품|환불/.test(t);
            l.status = !l.excluded && /배송\s*완료|구매\s*확정|도착\s*완료|수령\s*완료/.test(t) ? '배송완료' : t.replace(/^주문\s*상태\s*[:：]?\s*/, '').slice(0, 20);
        } else if ((m = t.match(priceRe)) && !/배송비|할인|적립|포인트|쿠폰|합계|총\s*(결제|주문|상품)?\s*금액|최종|캐시|혜택/.test(t)) {
            l.k = 'price'; l.amount = +m[1].replace(/,/g, '') || null; l.quantity = qtyOf(t.replace(m[0], ''));
            const rest = t.replace(m[0], '').replace(qtyRe, '').replace(/결제\s*금액|상품\s*금액|주문\s*금액|판매가|금액|가격|[:：·|\/()]/g, '').trim();
            if (letters(rest) >= 4) l.name = rest;
        } else if (/^(수량\s*[:：]?\s*)?\d{1,4}\s*개$/.test(t)) { l.k = 'qty'; l.quantity = qtyOf(t); }
        else l.k = letters(t) < 2 || (!l.productURL && t.length <= 30 && noise.test(t)) ? 'noise' : 'text';
    });

    // An item is a price line with its name above it (or on it), or a product link with no price.
    const found = [], used = new Set();
    lines.forEach((l, p) => {
        if (l.k !== 'price') return;
        let at = l.name ? p : -1;
        if (at < 0) {
            const span = [];
            for (let j = p - 1; j >= 0 && !['date', 'status', 'price'].includes(lines[j].k) && !used.has(j); j--) if (lines[j].k === 'text') span.push(j);
            span.forEach(j => used.add(j));
            at = span.find(j => lines[j].productURL) ?? span.reduce((best, j) => best < 0 || lines[j].t.length > lines[best].t.length ? j : best, -1);
            // A wrapped name starts on the line its continuation hangs from.
            while (at > 0 && lines[at].cont && span.includes(at - 1)) at--;
        }
        if (at >= 0) { used.add(at); found.push({at, p}); }
    });
    lines.forEach((l, j) => { if (l.k === 'text' && l.productURL && !used.has(j)) found.push({at: j, p: -1}); });
    found.sort((a, b) => a.at - b.at);

    let tailDate = null;
    lines.forEach(l => { if (l.date) tailDate = l.date; });
    const seen = {}, items = found.map(({at, p}, n) => {
        const l = lines[at], next = n + 1 < found.length ? found[n + 1].at : lines.length;
        let name = l.name || l.t, end = Math.max(at, p);
        if (!l.name && lines[at + 1] && lines[at + 1].cont && lines[at + 1].k === 'text') name += ' ' + lines[at + 1].t;
        let group = -1;
        for (let j = at - 1; j >= 0; j--) if (lines[j].k === 'date') { group = j; break; }
        const mark = key => {
            const above = lines.slice(group + 1, at).filter(x => x[key] != null).pop();
            const below = lines.slice(at + 1, next).find(x => x[key] != null);
            return (statusAbove ? above : below) || null;
        };
        let quantity = p >= 0 ? lines[p].quantity : null;
        for (let j = at + 1; quantity == null && j < next && j <= end + 1; j++) if (lines[j].k === 'qty') quantity = lines[j].quantity;
        const state = mark('status'), orderID = l.orderID || (mark('orderID') || {}).orderID || null;
        const date = group >= 0 ? lines[group].date : carry;
        const item = {name, date, quantity: quantity || 1, amount: p >= 0 ? lines[p].amount : null,
            status: state ? state.status : '상태 확인 필요', source};
        let key = [source, orderID || date || '', l.productID || name].join('|');
        seen[key] = (seen[key] || 0) + 1;
        item.id = seen[key] > 1 ? key + '#' + seen[key] : key;
        if (orderID) item.orderID = orderID;
        if (l.productID) { item.productID = l.productID; item.productURL = l.productURL; }
        const image = (l.link && l.link.img) || imageByHref[l.productURL] || imageByAlt[l.t];
        if (image) item.imageURL = image;
        if (state && state.excluded) item.excluded = true;
        return item;
    });

    const login = /^(login|nid|accounts?)\./.test(host) || /login|signin/i.test(path)
        || (!visual && !!document.querySelector('input[type=password]')) || (/로그인/.test(text) && /비밀번호/.test(text) && !items.length);
    if (login) return done('login', '로그인이 필요해요. 로그인한 뒤 주문목록에서 다시 읽어 주세요.');
    if (!items.length && /access denied|captcha|접근이\s*(거부|제한|차단)|보안\s*(문자|확인)|자동\s*입력\s*방지|로봇이\s*아닙니다|비정상적인\s*(접근|요청)|일시적으로\s*(접근|이용)/i.test(text))
        return done('blocked', '쇼핑몰이 접근을 막았거나 확인 화면을 띄웠어요. 화면의 안내를 마친 뒤 다시 읽어 주세요.');
    if (!orderList) return done('wrong_page', source ? source + ' 주문목록 화면이 아니에요. 주문목록으로 이동한 뒤 읽어 주세요.' : '주문목록 화면이 아니에요.');
    if (items.length) return done('ok', '상품 ' + items.length + '개를 읽었어요.', items, tailDate);
    if (/(주문|구매|결제)(한|하신)?\s*(내역|상품|목록)이\s*없|(주문|구매|결제)\s*내역이\s*없|조회된\s*(내역|주문)이\s*없/.test(text))
        return done('empty', '주문목록에 주문이 없어요.', [], tailDate);
    return done('unrecognized', '이 화면에서 주문 상품을 찾지 못했어요. 주문목록과 날짜가 보이는지 확인해 주세요.', [], tailDate);
})()
