// Stands in for the recognition server (an AI relay) that Api.request talks to: HTTPS POST "/" with
// the Bearer token of src/main/assets/client-config.json. "classify" uses a small keyword table;
// "receipt" and "coupang" read the picture with tesseract (kor+eng).
// Usage: node server.js <client-config.json> <keystore.p12> <password>
'use strict';
const fs = require('fs'), https = require('https'), os = require('os'), path = require('path');
const {execFile} = require('child_process');

const [configFile, keystore, password] = process.argv.slice(2);
const config = JSON.parse(fs.readFileSync(configFile, 'utf8'));
const port = Number(new URL(config.endpoint).port || 443);

// Rooms the app knows (Store.BUILTIN_ROOMS); the first match wins, nothing matched gives "기타".
const CATEGORIES = [
    ['선케어', ['선크림', '썬크림', '선블럭', '썬블럭', '선블록', '선스틱', '선쿠션', '선젤', '선밀크', '자외선', '톤업', 'spf', 'uv']],
    ['클렌징', ['클렌징', '클렌저', '폼', '리무버', '세안', '필링', '스크럽', '각질', '클렌징워터', 'cleans']],
    ['향수', ['향수', '퍼퓸', '오드', '코롱', 'edp', 'edt', 'perfume', 'parfum']],
    ['헤어', ['샴푸', '린스', '컨디셔너', '트리트먼트', '헤어', '두피', '염색', '왁스', 'shampoo', 'hair']],
    ['바디', ['바디', '샤워', '핸드', '풋', '데오', '입욕', '비누', 'body', 'soap']],
    ['메이크업', ['파운데이션', '쿠션', '컨실러', '파우더', '블러셔', '섀도', '쉐도우', '아이라이너', '마스카라', '브로우',
        '립', '틴트', '글로스', '프라이머', '팔레트', '하이라이터', '베이스', '펜슬', 'lip', 'mascara', 'foundation']],
    ['스킨케어', ['토너', '스킨', '에센스', '세럼', '앰플', '로션', '크림', '마스크', '팩', '패드', '보습', '수분', '진정',
        '시카', '레티놀', '비타민', 'toner', 'serum', 'essence', 'ampoule', 'cream', 'lotion']],
];
function category(name) {
    const text = String(name || '').toLowerCase().replace(/\s+/g, '');
    for (const [room, words] of CATEGORIES) if (words.some(word => text.includes(word))) return room;
    return '기타';
}

function recognise(image) {
    const file = path.join(os.tmpdir(), 'vanity-ocr-' + process.pid + '-' + Date.now() + '-' + Math.random().toString(36).slice(2) + '.jpg');
    fs.writeFileSync(file, image);
    return new Promise((resolve, reject) => execFile('tesseract', [file, 'stdout', '-l', 'kor+eng', '--psm', '4'], {maxBuffer: 8 << 20}, (error, stdout) => {
        fs.unlink(file, () => {});
        if (error) reject(error); else resolve(stdout.split('\n').map(line => line.replace(/\s+/g, ' ').trim()).filter(Boolean));
    }));
}

// Lines with an amount become items; a line holding only numbers takes its name from the line above.
function items(lines, mode, requested) {
    const dateMatch = lines.join('\n').match(/(20\d{2})\s*[.\/년-]\s*(\d{1,2})\s*[.\/월-]\s*(\d{1,2})/);
    const date = dateMatch ? dateMatch[1] + '-' + dateMatch[2].padStart(2, '0') + '-' + dateMatch[3].padStart(2, '0') : null;
    const skip = /합\s*계|총\s*액|결제|부가세|과세|면세|카드|승인|거스름|받은|할인|쿠폰|포인트|적립|배송비|사업자|전화|TEL|주소|대표/i;
    const out = [];
    let status = null, previous = null;
    for (const line of lines) {
        const state = /배송\s*완료|구매\s*확정|도착\s*완료/.test(line) ? '배송완료' : /취소|반품|환불|배송\s*중|배송\s*준비|상품\s*준비|도착\s*예정/.test(line) ? line.slice(0, 20) : null;
        if (state && line.length <= 30) { status = state; continue; }
        const numbers = line.match(/\d{1,3}(?:,\d{3})+|\d+/g) || [];
        const named = line.replace(/(\s+[\d,]+\s*(원|개)?)+\s*$/, '').replace(/[\d,]+\s*원.*$/, '').trim();
        const amountText = (line.match(/([\d,]+)\s*원/) || [])[1] || (/[\d,]{3,}\s*$/.test(line) ? numbers[numbers.length - 1] : null);
        const amount = amountText ? Number(amountText.replace(/,/g, '')) : 0;
        if (skip.test(line) || /20\d{2}\s*[.\/년-]\s*\d{1,2}/.test(line) || !(amount >= 100)) {
            if (/[가-힣A-Za-z]{2}/.test(line) && !skip.test(line)) previous = line;
            continue;
        }
        const name = /[가-힣A-Za-z]{2}/.test(named) ? named : previous;
        if (!name) continue;
        const trailing = (line.slice(named.length).match(/\d{1,3}(?:,\d{3})+|\d+/g) || []).map(n => Number(n.replace(/,/g, '')));
        let quantity = (line.match(/(\d{1,4})\s*개/) || [])[1];
        if (!quantity && trailing.length >= 3 && trailing[trailing.length - 3] * trailing[trailing.length - 2] === trailing[trailing.length - 1]) quantity = trailing[trailing.length - 2];
        const item = {name, quantity: quantity ? Number(quantity) : null, date, status: mode === 'receipt' ? '배송완료' : status, amount,
            category: requested || category(name)};
        if (item.category === '기타') delete item.category;
        if (!item.status) delete item.status;
        out.push(item);
        previous = null;
    }
    return out;
}

async function answer(body) {
    if (body.mode === 'classify' && Array.isArray(body.items))
        return {items: body.items.map(item => ({id: item.id, category: category(item.name)}))};
    if ((body.mode === 'receipt' || body.mode === 'coupang') && typeof body.image === 'string')
        return {items: items(await recognise(Buffer.from(body.image, 'base64')), body.mode, body.category || null)};
    throw Object.assign(new Error('bad request'), {status: 400});
}

https.createServer({pfx: fs.readFileSync(keystore), passphrase: password}, (request, response) => {
    const send = (status, value) => { response.writeHead(status, {'Content-Type': 'application/json; charset=utf-8'}); response.end(JSON.stringify(value)); };
    if (request.method !== 'POST' || new URL(request.url, 'https://localhost').pathname !== '/') return send(404, {error: 'not found'});
    if (request.headers.authorization !== 'Bearer ' + config.token) return send(401, {error: 'unauthorized'});
    const chunks = [];
    let size = 0;
    request.on('data', chunk => { size += chunk.length; if (size > 60 << 20) request.destroy(); else chunks.push(chunk); });
    request.on('end', async () => {
        try {
            send(200, await answer(JSON.parse(Buffer.concat(chunks).toString('utf8'))));
        } catch (error) {
            send(error.status || (error instanceof SyntaxError ? 400 : 500), {error: String(error.message || error)});
        }
    });
}).listen(port, 'localhost', () => console.log('recognition stand-in on https://localhost:' + port));
